package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Start-up helpers: the screen size, file-system root paths and text clean-up for drawing.
 */
public final class Bootstrap extends Canvas {
    public static String vendor = "";

    private Bootstrap() {
    }

    /**
     * Takes the screen size from a canvas, so loadIcons can pick the icon set.
     */
    public static void init() {
        Bootstrap canvas = new Bootstrap();
        MailResources.screenWidth = canvas.getWidth();
        MailResources.screenHeight = canvas.getHeight();
    }

    /**
     * A root as FileSystemRegistry lists it ("phone/") as a path ("/phone/").
     */
    public static String rootPath(String root) {
        return new StringBuffer().append("/").append(root).toString();
    }

    /**
     * A root as FileSystemRegistry lists it ("phone/") as a file URL ("file:///phone/").
     */
    public static String toFileUrl(String root) {
        return new StringBuffer().append("file:///").append(root).toString();
    }

    /**
     * Turns tabs, line breaks and other control characters into spaces so a line draws cleanly.
     */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c < ' ' ? ' ' : c);
        }
        return sb.toString();
    }

    protected final void paint(Graphics g) {
    }
}
