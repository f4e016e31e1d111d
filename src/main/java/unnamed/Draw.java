/*
 * Shared drawing helpers: images are read once per name and cached in a static table until
 * release, regions and text are drawn anchored top-left by default, key codes become one bit each
 * so several held keys fit in one int, and errors are printed as stack traces.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图、图片缓存、按键掩码和错误输出
 */
public final class Draw {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); //中文字体
    private static Hashtable images = new Hashtable();     //按名字缓存的图片

    /**
     * 读取 /name.png，缓存到 release() 为止；找不到图片时抛出带图片名的异常
     */
    public static Image loadImage(String name) {
        // A cache hit returns at once; only a miss reads the resource, e.g. name "board" reads
        // /board.png.
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
            } catch (IOException e) {
                // The IOException becomes an unchecked exception naming the image, so callers need
                // no try block.
                throw new RuntimeException("读取图片" + name + "错误！");
            }
            images.put(name, image);
        }
        return image;
    }

    /**
     * Always anchors at the top-left corner of the destination.
     */
    public static void drawRegion(Graphics g, Image image, int xSrc, int ySrc, int width, int height,
                                  int transform, int xDest, int yDest) {
        g.drawRegion(image, xSrc, ySrc, width, height, transform, xDest, yDest, Graphics.TOP | Graphics.LEFT);
    }

    public static void draw(Graphics g, Image image, int xSrc, int ySrc, int width, int height,
                            int transform, int xDest, int yDest) {
        drawRegion(g, image, xSrc, ySrc, width, height, transform, xDest, yDest);
    }

    /**
     * 绘制文字，anchor 为 0 时按左上角对齐
     */
    public static void draw(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Drops every cached image; the next loadImage for any name reads the file again.
     */
    public static void release() {
        images.clear();
    }

    public static void reportError(Exception error) {
        error.printStackTrace();
    }

    public static void logError(Exception error) {
        reportError(error);
    }

    /**
     * 按键码转为按键位：方向键 1/2/4/8，中键 16，数字键 0..9 为 1 << (8 + 数字)，左软键 1 << 20，右软键 1 << 21
     */
    public static int keyMask(int keyCode) {
        // KEY_NUM0..KEY_NUM9 are consecutive codes, so key '5' gives 1 << 13.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << (8 + keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
        case -1:
            return 1;
        case -2:
            return 2;
        case -3:
            return 4;
        case -4:
            return 8;
        case -5:
            return 16;
        case -6:
            return 1 << 20;
        case -7:
            return 1 << 21;
        // Any other code gives 0, so an unknown key sets no bit.
        default:
            return 0;
        }
    }
}
