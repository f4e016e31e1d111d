/*
 * Starts the game by creating one GameHost canvas on the first startApp and showing it again on
 * later calls, and keeps the running instance in a static field so other code can reach it and
 * exit through quit.
 */
package com.zciti.www.chess;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameHost;

/**
 * 启动游戏的 MIDlet
 */
public class Tmpmidlet extends MIDlet {
    private static Tmpmidlet instance;                   //运行中的 MIDlet
    private GameHost host;                               //游戏画布

    protected void startApp() {
        // 暂停后恢复时沿用原来的画布
        if (host == null) {
            instance = this;
            host = new GameHost(this);
        }
        Display.getDisplay(this).setCurrent(host);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static Tmpmidlet getInstance() {
        return instance;
    }

    /**
     * 游戏主循环结束时调用，退出 MIDlet
     */
    public static void quit() {
        // quit uses the instance saved by startApp, so startApp must have run first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
