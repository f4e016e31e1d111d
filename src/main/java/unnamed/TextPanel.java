/*
 * Holds one text and a rectangle; show resets them, and layout rebuilds the line list lazily on
 * the next paint or scrollDown only when textFont differs from the font last used. paint draws the
 * lines from topLine that fit, clipped to the rectangle, and restores the caller's clip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 多行文字控件：按换行符和控件宽度分行，可上下滚动
 */
public final class TextPanel {
    public int textColor;
    public Font textFont;
    private String text = "";
    private int x;
    private int y;
    private int width;
    private int height;
    private int lineGap;                                 //行间距
    private int topLine = 0;                             //显示的第一行
    private Vector lines = new Vector();
    private Font layoutFont;                             //分行时所用的字体

    public void show(String text, int x, int y, int width, int height, int lineGap) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.lineGap = lineGap;
        topLine = 0;
        // Forces layout to rebuild lines for the new text even when the font is unchanged.
        layoutFont = null;
    }

    public void clear() {
        show("", x, y, width, height, lineGap);
    }

    /**
     * 字体变化后重新分行；中文可在任意两字之间断行
     */
    private void layout() {
        // textFont must be set before paint or scrollDown, since layout measures with it.
        if (layoutFont == textFont) {
            return;
        }
        layoutFont = textFont;
        lines.removeAllElements();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A line ends before a character that would make it wider than width; the non-empty
            // test lets a single character wider than the panel still take a line of its own.
            if (c == '\n' || (line.length() > 0 && textFont.stringWidth(line.toString()) + textFont.charWidth(c) > width)) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (c != '\n') {
                line.append(c);
            }
        }
        // The last line is always added, so text ending in a newline gives an empty final line and
        // empty text gives one empty line.
        lines.addElement(line.toString());
    }

    private int visibleLines() {
        // No gap follows the last line, hence + lineGap: height 100, font height 16 and gap 4 give
        // 104 / 20 = 5 lines, never fewer than 1.
        return Math.max(1, (height + lineGap) / (textFont.getHeight() + lineGap));
    }

    public void scrollUp() {
        if (topLine > 0) {
            topLine--;
        }
    }

    public void scrollDown() {
        layout();
        if (topLine + visibleLines() < lines.size()) {
            topLine++;
        }
    }

    public void paint(Graphics g) {
        layout();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so text never draws outside both the panel
        // and the caller's area.
        g.clipRect(x, y, width, height);
        g.setColor(textColor);
        g.setFont(textFont);
        for (int i = topLine; i < lines.size() && i < topLine + visibleLines(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + (i - topLine) * (textFont.getHeight() + lineGap),
                         Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
