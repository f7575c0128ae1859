package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystem;

/**
 * Runs the MIDlet through its own start in MicroEmulator, headless, in this JVM (one start per
 * JVM: surefire forks one JVM per test class).
 * <ul>
 * <li>App properties: those of PushMail.jad, each overridable by {@link #start(Properties)} (e.g.
 * Mail-Host, Mail-Port); MIDlet-Push-1 gets a free port ({@link #pushPort}) unless props name one.</li>
 * <li>Record stores in memory: they live as long as this JVM, so {@link #restart()} sees what the
 * first run stored.</li>
 * <li>JSR-75: a temporary root folder holding the one root {@code phone/} ({@link #phoneDir}).</li>
 * <li>The MIDlet's classes load through the system class loader, so a test reads and sets the
 * program's statics directly (they also survive {@link #restart()}, unlike on a phone).</li>
 * <li>SMS sent through WMA: {@link #sms()}.</li>
 * </ul>
 */
public final class AppHarness {
    public static final String MIDLET = "com.jalnovia.main.PEMidlet";
    /** How long {@link #waitUntil} and {@link #waitFor} wait by default. */
    public static final long TIMEOUT = 20000;

    /** Temporary folder for this run; the JSR-75 roots are the folders of {@link #fsRoot}. */
    public final File dir;
    public final File fsRoot;
    /** The root {@code phone/}: the program's /phone/PushMail/ is phoneDir/PushMail. */
    public final File phoneDir;

    /** The push port of this run (MIDlet-Push-1): a free one unless start's props name one. */
    public int pushPort;

    private AppHarness(File dir) {
        this.dir = dir;
        this.fsRoot = new File(dir, "fs");
        this.phoneDir = new File(fsRoot, "phone");
        phoneDir.mkdirs();
    }

    /** A new temporary copy of stubs/mailbox, the stand-in mail server's sample mails. */
    public static File sampleMailbox() throws IOException {
        File box = java.nio.file.Files.createTempDirectory("mailbox").toFile();
        for (File f : new File("stubs/mailbox").listFiles()) {
            java.nio.file.Files.copy(f.toPath(), new File(box, f.getName()).toPath());
        }
        return box;
    }

    /** Starts the MIDlet with its account on 127.0.0.1:mailPort and waits for the main menu. */
    public static AppHarness startAtMenu(int mailPort) throws IOException {
        Properties props = new Properties();
        props.setProperty("Mail-Port", String.valueOf(mailPort));
        AppHarness h = start(props);
        h.waitForMenu();
        h.waitForStartup();
        return h;
    }

    /** Starts the MIDlet with PushMail.jad's attributes, overridden by props (may be null). */
    public static AppHarness start(Properties props) throws IOException {
        File dir = File.createTempFile("pushmail", "");
        dir.delete();
        dir.mkdirs();
        AppHarness h = new AppHarness(dir);

        Properties jad = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(jadFile()), StandardCharsets.UTF_8)) {
            jad.load(in);
        }
        // a free push port of its own, so that runs side by side don't collide on the JAD's 2948
        try (java.net.DatagramSocket free = new java.net.DatagramSocket(0)) {
            jad.setProperty("MIDlet-Push-1", "datagram://:" + free.getLocalPort() + ", " + MIDLET + ", *");
        }
        if (props != null) {
            jad.putAll(props);
        }
        String push = jad.getProperty("MIDlet-Push-1");
        h.pushPort = Integer.parseInt(push.substring(push.lastIndexOf(':', push.indexOf(',')) + 1, push.indexOf(',')).trim());
        File tmpJad = new File(dir, "app.jad");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmpJad), StandardCharsets.UTF_8)) {
            for (Map.Entry<Object, Object> e : jad.entrySet()) {
                out.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        }

        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", h.fsRoot.getAbsolutePath());
        new FileSystem().registerImplementation(fs);
        Headless.main(new String[] {"--appclassloader", "system", MIDLET, "--propertiesjad", tmpJad.getAbsolutePath()});
        return h;
    }

    /** PushMail.jad at the project root (the working directory of maven's tests). */
    public static File jadFile() {
        File f = new File("PushMail.jad");
        return f.exists() ? f : new File(System.getProperty("basedir", "."), "PushMail.jad");
    }

    /** Ends the running MIDlet (if any) and starts it again on the same record stores and files. */
    public void restart() {
        if (isRunning()) {
            exit();
        }
        waitUntil(() -> !isRunning(), TIMEOUT);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Ends the MIDlet as the emulator would (destroyApp, then notifyDestroyed). */
    public void exit() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        try {
            access.destroyApp(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        MIDletBridge.notifyDestroyed();
    }

    /** Ends the MIDlet and deletes the temporary folder. */
    public void stop() {
        if (isRunning()) {
            exit();
        }
        delete(dir);
    }

    /** False once the MIDlet has ended (the emulator's launcher is then current). */
    public boolean isRunning() {
        return MIDletBridge.getMIDletContext() != null && !MIDletBridge.getMIDletContext().isLauncher();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The Displayable on the screen now. */
    public Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the current Displayable is of the given type, and returns it. */
    public <T> T waitFor(Class<T> type) {
        waitUntil(() -> type.isInstance(current()), TIMEOUT);
        return type.cast(current());
    }

    /** Waits for the main menu, passing the intro (OK) when the settings show it. */
    public MenuForm waitForMenu() {
        waitUntil(() -> current() instanceof MainScreen || current() instanceof MenuForm, TIMEOUT);
        if (current() instanceof MainScreen) {
            fire(MailResources.okCommand, current());
        }
        return waitFor(MenuForm.class);
    }

    /** Waits until PEMidlet.run (the start-up, or a mail check) has ended on every thread. */
    public void waitForStartup() {
        waitUntil(() -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (e.getClassName().equals(MIDLET) && e.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        }, TIMEOUT);
    }

    /** Polls the condition every 50 ms; fails (AssertionError) when it is not met in time. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses and releases a key (a key code as Canvas.getKeyCode gives it, e.g. Canvas.KEY_NUM5). */
    public void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Presses a game action key (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) of the current Displayable. */
    public void gameKey(int gameAction) {
        Displayable d = current();
        key(((javax.microedition.lcdui.Canvas) d).getKeyCode(gameAction));
    }

    /** The commands the current Displayable holds. */
    public List<Command> commands() {
        return commands(current());
    }

    @SuppressWarnings("unchecked")
    public static List<Command> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return new ArrayList<>((Vector<Command>) m.invoke(d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Fires the current Displayable's command with this label (as a soft key would). */
    public void fire(String label) {
        Displayable d = current();
        for (Command c : commands(d)) {
            if (label.equals(c.getLabel())) {
                fire(c, d);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + d);
    }

    /**
     * Hands a command to the displayable's listener on the emulator's event thread (also for
     * List.SELECT_COMMAND). Returns at once: wait for what it does with waitFor/waitUntil.
     */
    public void fire(Command command, Displayable d) {
        Display display = display().getDisplay();
        display.callSerially(() -> display().commandAction(command, d));
    }

    /** Selects the entry with this text on the current List and fires List.SELECT_COMMAND. */
    public void select(String entry) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (entry.equals(list.getString(i))) {
                list.setSelectedIndex(i, true);
                fire(javax.microedition.lcdui.List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry '" + entry + "' on " + list);
    }

    /** Every text message sent through WMA in this JVM, as {number, text}. */
    @SuppressWarnings("unchecked")
    public static List<String[]> sms() {
        synchronized (org.microemu.cldc.sms.Connection.sent) {
            return new ArrayList<>((Vector<String[]>) (Vector<?>) org.microemu.cldc.sms.Connection.sent);
        }
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        f.delete();
    }
}
