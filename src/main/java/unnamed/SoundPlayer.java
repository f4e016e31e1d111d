/*
 * Plays sound resources through the Mobile Media API, caching each resource's bytes by name. play
 * records the name and loop count and starts a thread that loads the bytes, creates a Player with
 * a MIME type taken from the file extension, and realizes, prefetches and starts it. play, stop
 * and that thread's body all synchronize on this object, so only one of them uses player at a
 * time. enabled only gates play; stop works either way.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static String logTag = "Audio";
    private Player player;
    private String currentName = "";
    /**
     * Maps resource name to its byte array; entries stay for the life of this object.
     */
    public Hashtable cache = new Hashtable();
    public boolean enabled = true;
    /**
     * Passed to setLoopCount, where -1 means loop without end.
     */
    private int loopCount = 0;

    /**
     * Reads exactly available() bytes and closes the stream. Nothing is cached when
     * available() is 0 or an exception occurs.
     */
    private void loadResource(String resourceName) {
        try {
            InputStream sample = SplashScreen.openResource(getClass(), resourceName);
            int available = 0;
            byte[] buffer;
            if ((available = sample.available()) <= 0) {
                sample.close();
                return;
            }
            buffer = new byte[available];
            new DataInputStream(sample).readFully(buffer);
            sample.close();
            cache.put(resourceName, buffer);
            return;
        } catch (Exception ignored) {
            new StringBuffer("打开声音文件").append(resourceName).append("错误！").toString();
            return;
        }
    }

    /**
     * Loads through the cache, so each resource is read from the jar at most once after a
     * successful load.
     */
    public final void load(String resourceName) {
        try {
            if (cache.get(resourceName) == null) {
                loadResource(resourceName);
            }
            // If the resource could not be read there is no cache entry, building the stream
            // throws, and the error goes to Draw.reportError with player left as it was.
            ByteArrayInputStream input = new ByteArrayInputStream((byte[]) cache.get(resourceName));
            if (player != null) { // 另一次播放已启动的播放器先关闭，不让两首同时响
                player.close();
            }
            player = Manager.createPlayer(new DataInputStream(input), getMimeType(resourceName));
        } catch (Exception error) {
            new StringBuffer("创建").append(resourceName).append("错误！").toString();
            Draw.reportError(error);
        }
    }

    /**
     * If player.stop throws a MediaException, release is skipped and the player stays open.
     */
    public final synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
                release();
            } catch (MediaException ignored) {
            }
        }
    }

    /**
     * Does nothing while sound is disabled; otherwise the previous player is closed before the new
     * thread starts.
     */
    public final synchronized void play(String resourceName, int loopValue) {
        if (!enabled) {
            return;
        }
        release();
        currentName = resourceName;
        loopCount = loopValue;
        new Thread() {
            public final void run() {
                // 与 play、stop 互斥，两个播放线程不会交替使用 player
                synchronized (SoundPlayer.this) {
                    try {
                        load(currentName);
                        player.realize();
                        player.prefetch();
                        player.setLoopCount(loopCount);
                        player.start();
                    } catch (Exception error) {
                        error.printStackTrace();
                        // A failure, including a player that load could not create, clears the
                        // name, leaving no current track.
                        currentName = "";
                    }
                }
            }
        }.start();
    }

    /**
     * Closes and forgets the player and clears the current name, so the next load creates a new
     * one.
     */
    private void release() {
        if (player != null) {
            player.close();
            player = null;
        }
        currentName = "";
    }

    /**
     * Uses the lower-cased text after the last dot, so "/back.mid" gives "mid" and "audio/midi";
     * no dot or an unknown extension gives an empty string.
     */
    private static String getMimeType(String fileName) {
        String extension = "";
        String mimeType = "";
        int dotIndex = 0;
        if ((dotIndex = fileName.lastIndexOf('.')) >= 0) {
            extension = fileName.substring(dotIndex + 1).toLowerCase();
        }
        if (extension.equals("mpg") || (extension.equals("avi"))) {
            mimeType = "video/mpeg";
        } else if (extension.equals("mid") || extension.equals("kar")) {
            mimeType = "audio/midi";
        } else if (extension.equals("wav")) {
            mimeType = "audio/x-wav";
        } else if (extension.equals("jts")) {
            mimeType = "audio/x-tone-seq";
        } else if (extension.equals("txt")) {
            mimeType = "audio/x-txt";
        } else if (extension.equals("amr")) {
            mimeType = "audio/amr";
        } else if (extension.equals("awb")) {
            mimeType = "audio/amr-wb";
        } else if (extension.equals("gif")) {
            mimeType = "image/gif";
        }
        return mimeType;
    }
}
