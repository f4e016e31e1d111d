/*
 * Thin wrappers over the system clock, class resources and a check on the instance Tmpmidlet
 * stores; the two other checks return that same result.
 */
package unnamed;

import com.zciti.www.chess.Tmpmidlet;

import java.io.InputStream;

/**
 * 时间、资源读取，以及游戏是否运行在自己的 MIDlet 下的检查
 */
public final class SplashScreen {
    public static long now() {
        return System.currentTimeMillis();
    }

    public static InputStream openResource(Class owner, String name) {
        return owner.getResourceAsStream(name);
    }

    /**
     * Tmpmidlet 保存的运行实例不在时为真
     */
    public static boolean getLostOfStatic0() {
        return Tmpmidlet.getInstance() == null;
    }

    public static boolean getLostOfStatic1() {
        return getLostOfStatic0();
    }

    public static boolean checkIntegrity0() {
        return getLostOfStatic0();
    }
}
