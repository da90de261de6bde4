package com.seltezo.util;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import javax.swing.KeyStroke;

/**
 * Platform helpers for Windows, OS X, and Linux: opening URLs in a web
 * browser, menu shortcuts, and Mac desktop integration.
 */

public class SystemUtil {

    static boolean windows, macintosh;

    static {
        try {
            // Any failure here, such as a missing property, leaves the flag false.
            windows = System.getProperty("os.name").toLowerCase().startsWith("win");
        } catch (Throwable e) {}
        try {
            macintosh = System.getProperty("os.name").toLowerCase().startsWith("mac");
        } catch (Throwable e) {}
    }

    public static void openInBrowser(String url) {
        String osName = System.getProperty("os.name");
        try {
            // Reflection keeps this class loadable on systems without com.apple.eio.FileManager.
            if (isMacintosh() || osName.startsWith("Mac OS")) {
                Class fileMgr = Class.forName("com.apple.eio.FileManager");

                Method openURL = fileMgr.getDeclaredMethod("openURL",
                        new Class[] { String.class });

                openURL.invoke(null, new Object[] { url });
            } else if (osName.startsWith("Windows"))
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            else { //assume Unix or Linux
                // Tried in this order. The first one that "which" finds (exit status 0) is
                // launched with the URL as its argument.
                String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla",
                        "netscape" };
                String browser = null;
                for (int count = 0; count < browsers.length && browser == null; count++)
                    if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] })
                            .waitFor() == 0)
                        browser = browsers[count];
                if (browser == null)
                    throw new Exception("Could not find web browser");
                else
                    Runtime.getRuntime().exec(new String[] { browser, url });
            }
        } catch (Exception x) {
            // Every failure, including finding no browser, reaches the caller as an unchecked
            // RuntimeException.
            throw new RuntimeException(x);
        }
    }

    public static long memoryUsed() {
        Runtime runtime = Runtime.getRuntime();
        // Heap currently in use: memory reserved by the JVM minus the free part of it.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private static Method getMethod(Class<?> c, String method, Class<?>... params) {
        try {
            return c.getMethod(method, params);
        } catch (NoSuchMethodException ex) {
            // Null means the adapter lacks the method, and that handler is then skipped.
            return null;
        }
    }

    /**
     * Clears both the old and the extended Ctrl bits.
     */
    private static final int NOT_CONTROL = ~(InputEvent.CTRL_MASK | InputEvent.CTRL_DOWN_MASK);

    // Replace the Ctrl modifier with the platform's menu shortcut key.
    public static KeyStroke makeShortcut(String key) {
        // The menu shortcut mask is Ctrl on Windows and Linux and Command on Mac.
        int sc = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        KeyStroke ks = KeyStroke.getKeyStroke(key);
        int mods = ks.getModifiers();
        // Strokes without Ctrl are returned unchanged. "ctrl S" becomes Command+S on a Mac.
        if ((mods & InputEvent.CTRL_MASK) == 0)
            return ks;
        mods = (mods & NOT_CONTROL) | sc;
        if (ks.getKeyCode() == KeyEvent.VK_UNDEFINED)
            return KeyStroke.getKeyStroke(Character.valueOf(ks.getKeyChar()), mods);
        return KeyStroke.getKeyStroke(ks.getKeyCode(), mods);
    }

    public static boolean isWindows() {
        return windows;
    }

    public static boolean isMacintosh() {
        return macintosh;
    }

    /**
     * Sets parameters for a Mac desktop.
     *
     * This just shields regular apps from Mac-specific code.
     * The desktop code will not link against the com.apple
     * libraries.  
     *
     * @param quitHandler  Handler to determine if you can quit.
     * @param aboutHandler What to do when someone asks about the app.
     * @param preferencesHandler What to do when someone opens the preferences.
     * @param appName The application name (currently unused).
     * @return true if this is a mac (and the settings succeeded)
     */
    public static boolean setMacParameters(Runnable quitHandler, Runnable aboutHandler, Runnable preferencesHandler, String appName) {
        // Returns false on other systems without touching the adapter.
        if (!isMacintosh())
            return false;

        try {
            // Loaded by name, so this class never links against the Mac-only adapter.
            Class mcls = Class.forName("com.seltezo.util.MacAdapter");
            Object mi = mcls.newInstance();
            Class rcls = Runnable.class;

            // A handler is registered only when both the adapter method exists and the handler is
            // non-null.
            Method sn = getMethod(mcls, "registerQuitHandler", rcls);
            Method strack = getMethod(mcls, "registerAboutHandler", rcls);
            Method pref = getMethod(mcls, "registerPreferencesHandler", rcls);
            if (sn != null && quitHandler != null)
                sn.invoke(mi, quitHandler);

            if (strack != null && aboutHandler != null)
                strack.invoke(mi, aboutHandler);

            if (pref != null && preferencesHandler != null)
                pref.invoke(mi, preferencesHandler);

            // True even if some register methods were missing from the adapter.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

}
