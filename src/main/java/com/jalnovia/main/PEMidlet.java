/*
 * The MIDlet entry point. startApp starts a worker thread whose first run() pass identifies the
 * handset vendor and model from the platform property, reads a per-vendor resource naming the
 * system properties that hold the subscriber id and IMEI, and invents values when those are
 * missing. It then loads settings, the account and stored mail, shows the intro or menu screen,
 * and starts a push listener. Later passes of run() only check mail, and notifyNewMail uses
 * ServerMessageHandler.messageQueue to decide whether another pass is due. Most state sits in
 * public static fields (instance, settings, account, mailItems, records, userId, vendor, model,
 * version) that other classes read.
 */
package com.jalnovia.main;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionScreen;
import unnamed.Alerts;
import unnamed.Bootstrap;
import unnamed.ConnectionProfile;
import unnamed.Controller;
import unnamed.Counters;
import unnamed.Engine;
import unnamed.FileStore;
import unnamed.HttpRequest;
import unnamed.MailClient;
import unnamed.MailFolder;
import unnamed.MailItem;
import unnamed.MailListScreen;
import unnamed.MailResources;
import unnamed.MainScreen;
import unnamed.MenuForm;
import unnamed.PushListener;
import unnamed.Navigator;
import unnamed.ScreenListener;
import unnamed.ServerMessageHandler;
import unnamed.Settings;
import unnamed.StringUtil;

/**
 * One object serves as the Navigator and ScreenListener for screens and as the Runnable for both
 * the startup pass and the later mail-check passes, which needsRun tells apart.
 */
public final class PEMidlet extends MIDlet implements Navigator, Runnable, ScreenListener {

    private Displayable currentScreen;

    /**
     * Screen to go back to, set through setPreviousScreen by run(), createForm and notifyNewMail.
     */
    private Displayable previousScreen;

    /**
     * True only until the first run() pass begins; once it is false, any thread started on this
     * object checks mail instead of starting up again.
     */
    private boolean needsRun;
    /**
     * Set by setupAccount when settings held no account and it created the first one.
     */
    public static boolean firstRun = false;
    /**
     * True when the account mode is 1 after startup, or when a check received at least one
     * message.
     */
    public static boolean hasNewMail = false;

    /**
     * Order matters: index 0 is the fallback vendor, and indexes 2 and 3 get special handling of
     * the id, IMEI and model.
     */
    private String[] vendors;

    /**
     * Name of the system property holding the subscriber id, taken from field 2 of the vendor data
     * resource.
     */
    private String idProperty;

    /**
     * Name of the system property holding the IMEI, taken from field 3 of the same resource.
     */
    private String imeiProperty;

    private DataInputStream dataStream;

    /**
     * Created at most once, by the first startApp call.
     */
    private Thread worker = null;

    /**
     * Subscriber id from the device property, or a generated "405c6" plus ten digits when the
     * property is absent.
     */
    public static String userId = "";

    private static String imei = "";
    public static String vendor = "";
    public static String model = "";
    public static String version = "";
    public static String appCode = "";

    /**
     * Guards startApp so that a resume after pauseApp starts no second startup thread.
     */
    private boolean started = false;

    /**
     * Published by the constructor; the static methods reach the MIDlet through it.
     */
    public static PEMidlet instance;
    private Engine engine = null;
    private Random random = null;


    private static Display display = null;

    public static Settings settings = null;

    public static ConnectionProfile account = null;

    public static MailItem[] mailItems = null;

    public static MailFolder[] records = null;

    /**
     * The application manager can call startApp again after a pause. The started flag turns those
     * calls into no-ops, so the startup pass runs only once.
     */
    public final void startApp() {
        if (started) {
            return;
        }
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
        started = true;
    }

    /**
     * Repeats the settings, storage, account and mail loading of the startup pass, without vendor
     * detection. It relies on userId being set already, because the default password is built from
     * it.
     */
    public final void initialize() {
        Controller c = new Controller();
        settings = c.loadSettings();

        // When the stored path is not on the phone directory, it is adopted as dataDir only if
        // some file system root prefixes it; otherwise dataDir keeps its value.
        if (!settings.getStoragePath().startsWith(MailResources.phoneDir)) {
            Enumeration e = FileSystemRegistry.listRoots();
            do {
                if (!e.hasMoreElements())
                    break;
                if (settings.getStoragePath().startsWith(Bootstrap.rootPath((String) e.nextElement()))) {
                    MailResources.dataDir = settings.getStoragePath();
                    break;
                }
            } while (true);
        }
        setupAccount(c);

        // A password that is empty or starts with "@" (no id before the suffix) is rebuilt from
        // the current userId.
        if (account.getPassword() == null || account.getPassword().length() == 0 || account.getPassword().startsWith("@"))
            account.setPassword(userId + "@wo.com.cn");

        if (account != null) {

            mailItems = c.loadMailItems(account.getUser());

            records = c.loadFolders(account.getUser());

            if (records != null && records.length > 0) {
                // The mail count is set to the number of loaded mail records, or 0 when there are none.
                account.setMailCount(records.length);
            } else {
                account.setMailCount(0);
            }

        }
    }

    public static MailListScreen newMessage(int data) {
        return new MailListScreen(data);
    }

    /**
     * Runs before startApp: it grabs the Display for this MIDlet and publishes instance for the
     * static helpers.
     */
    public PEMidlet() {

        currentScreen = null;
        needsRun = true;

        vendors = new String[]{"samsung", "nokia", "sonyericsson", "lg", "zte", "huawei"};
        idProperty = null;
        imeiProperty = null;
        dataStream = null;

        random = new Random();
        display = Display.getDisplay(this);
        instance = this;
    }

    /**
     * Runs the full startup on the first pass and a mail check on every later pass.
     */
    public final void run() {
        if (!needsRun) {
            // Each check pass queues one entry; notifyNewMail counts the queue to see whether
            // pushes arrived meanwhile.
            ServerMessageHandler.messageQueue.addElement("emn");
            instance.checkMail();

        } else {


            // Cleared first, so that a thread started on this object later, even during startup,
            // takes the mail-check branch.
            needsRun = false;
            StringBuffer sb = null;
            Counters.progress = 0;

            try {
                // The Engine screen is shown while startup continues; if creating it fails,
                // startup goes on without it.
                engine = new Engine();
                setScreen(engine);
            } catch (Exception e) {


            }


            int i = 0;
            boolean vendorFound = false;
            // For example "Nokia6300/05.00" becomes "nokia6300/05.00", which starts with "nokia".
            MailResources.platformName = System.getProperty("microedition.platform").toLowerCase();
            int j = vendors.length;
            // The loop does not break, so a later match in vendors would overwrite an earlier one.
            for (int k = 0; k < j; k++)
                if (MailResources.platformName.startsWith(vendors[k])) {
                    MailResources.platformName = vendors[k];
                    vendor = vendors[k];
                    vendorFound = true;
                }

            if (!vendorFound) {
                // With no known prefix, the vendor is "huawei" for the platform "u1270" and
                // vendors[0] otherwise, and the model is the whole lowercased platform string.
                if (!MailResources.platformName.equals("") && MailResources.platformName != null) {
                    if (MailResources.platformName.equalsIgnoreCase("u1270"))
                        vendor = "huawei";
                    else
                        vendor = vendors[0];
                    model = MailResources.platformName;
                }
            } else {
                // The vendor prefix is stripped and the model cut at '/': "nokia6300/05.00" gives
                // "6300/05.00" and then "6300". For vendors[3] one more leading character is
                // dropped.
                model = System.getProperty("microedition.platform");
                model = model.toLowerCase();
                model = model.substring(MailResources.platformName.length());
                model = model.trim();
                if ((i = model.indexOf('/')) >= 0)
                    if (vendor.equals(vendors[3]))
                        model = model.substring(1, i);
                    else
                        model = model.substring(0, i);
            }
            MailResources.versionName = instance.getAppProperty("MIDlet-Version");

            String dataStr = null;
            try {
                // The resource /dataFiles/<vendor>.bin holds one UTF string of '#'-separated
                // fields. A read failure is printed and leaves dataStr null.
                dataStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/dataFiles/").append(vendor).append(".bin").toString()));
                dataStr = dataStream.readUTF();
                dataStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Fields used: 0 is the platform name, 2 and 3 are property names, and 4 is the page
            // index parsed as an int.
            String dataArray[] = splitString(dataStr, "#");
            MailResources.platformName = dataArray[0];

            idProperty = dataArray[2];
            imeiProperty = dataArray[3];
            MailResources.pageIndex = Integer.parseInt(dataArray[4]);

            // The model "u1270" overrides the page index from the data file with 0.
            if (model.trim().equalsIgnoreCase("u1270")) {
                MailResources.pageIndex = 0;
            }

            userId = System.getProperty(idProperty);
            if (userId == null || userId.equals("")) {
                sb = new StringBuffer();
                sb.append("405c6");
                // Math.abs of the remainder lies in 0..999,999,999, so the sum is
                // 1,000,000,000..1,999,999,999, always ten digits and within int range. A
                // remainder of -123 gives 1,000,000,123 and the id "405c61000000123".
                int number = 1000000000 + Math.abs(random.nextInt() % 1000000000);
                if (number > Integer.MAX_VALUE)
                    number = Integer.MAX_VALUE;
                sb.append(number);
                userId = sb.toString();
            }

            // For vendors[2] the id is cut to 15 characters, and unless it starts with one of the
            // two accepted prefixes, its first five characters are replaced by "405c6".
            if (vendor.equals(vendors[2])) {
                if (userId.length() > 15)
                    userId = userId.substring(0, 15);
                if (!userId.startsWith("405c6") && !userId.startsWith("4600")) {
                    sb = new StringBuffer();
                    sb.append("405c6").append(userId.substring(5));
                    userId = sb.toString();
                }
            }

            imei = System.getProperty(imeiProperty);
            if (imei == null || imei.equals("")) {
                // head is 0..4,999,999 and tail 0..19,999,999, joined as decimal text. For
                // example, 123 and 4567 give "1234567" (length 7), and one value in 0..7 is
                // appended.
                int head = Math.abs(random.nextInt() % 5000000);
                int tail = Math.abs(random.nextInt() % 20000000);
                imei = new StringBuffer().append(head).append(tail).toString();
                int length = imei.length();
                if (length < 15)
                    imei = new StringBuffer().append(imei).append(Math.abs(random.nextInt() % (15 - length))).toString();
            }

            // For vendors[2] the property text may carry an "IMEI " label; only what follows it is
            // kept.
            if (vendor.equals(vendors[2])) {
                i = imei.indexOf("IMEI ");
                if (i >= 0)
                    imei = imei.substring(i + "IMEI ".length());
            }

            // Defaults cover a data field that was empty or held the text "null".
            if (MailResources.platformName == null || MailResources.platformName.equals("") || MailResources.platformName.equals("null")) {
                MailResources.platformName = "J2ME";
            }
            if (MailResources.versionName == null || MailResources.versionName.equals("") || MailResources.versionName.equals("null")) {
                MailResources.versionName = "1.0.0";
            }
            MailResources.platformName = MailResources.platformName.toLowerCase();

            appCode = "200";
            Bootstrap.vendor = vendor;
            version = "";
            // version is the version digits without dots, padded with zeros to at least three:
            // "1.2" becomes "12", then "120"; "1.10.2" stays "1102".
            for (int pos = 0; pos < MailResources.versionName.length(); pos++)
                if (MailResources.versionName.charAt(pos) != '.')
                    version = new StringBuffer().append(version).append(MailResources.versionName.charAt(pos)).toString();

            for (int length = version.length(); length < 3; length++)
                version = new StringBuffer().append(version).append("0").toString();


            // Icons are loaded before any screen other than the Engine is built.
            MailResources.loadIcons();
            Controller c = new Controller();
            settings = c.loadSettings();

            if (!settings.getStoragePath().startsWith(MailResources.phoneDir)) {
                Enumeration e = FileSystemRegistry.listRoots();
                do {
                    if (!e.hasMoreElements())
                        break;
                    if (settings.getStoragePath().startsWith(Bootstrap.rootPath((String) e.nextElement()))) {
                        MailResources.dataDir = settings.getStoragePath();
                        break;
                    }
                } while (true);
            }

            // setupAccount builds the default password from userId, so the id must be settled
            // before this call.
            setupAccount(c);

            if (account.getPassword() == null || account.getPassword().length() == 0 || account.getPassword().startsWith("@"))
                account.setPassword(new StringBuffer().append(userId).append("@wo.com.cn").toString());

            if (account != null) {
                mailItems = c.loadMailItems(account.getUser());
                records = c.loadFolders(account.getUser());

                if (records != null && records.length > 0) {
                    account.setMailCount(records.length);
                } else {
                    account.setMailCount(0);
                }
            }

            // The intro screen appears only while MainScreen.shown is false and the setting
            // enables it. Otherwise the menu becomes both the current and the previous screen.
            if (!MainScreen.shown && settings.isIntroEnabled()) {
                MainScreen mainScreen = new MainScreen();
                setScreen(mainScreen);
            } else {
                MenuForm menuForm = new MenuForm();
                setScreen(menuForm);
                setPreviousScreen(menuForm);
            }

            // Account mode 1 is read as new mail pending.
            hasNewMail = account.getMode() == 1;
            if (userId != null && !userId.equals("")) {
                // When the stored id is empty or differs from the detected one, mode 1 is reset to
                // 0 and saved. The stored id is updated only if the activation request succeeds,
                // so a failed request is sent again on the next startup.
                if (settings.getUserId().length() == 0 || !settings.getUserId().equals(userId)) {
                    if (account.getMode() == 1) {
                        account.setMode((byte) 0);
                        saveAccount();
                    }
                    if (isActivated()) {
                        settings.setUserId(userId);
                        c = new Controller();
                        c.saveRecord("sys", settings, 1);
                    }
                }
                // Read again, since the block above may have reset the mode.
                hasNewMail = account.getMode() == 1;
            }
            // The listener gets the JAD's MIDlet-Push-1 value.
            new PushListener(getAppProperty("MIDlet-Push-1")).start();

        }

    }

    /**
     * Sends "ZZC#" followed by imei/userId/vendor/model/version, for example
     * "ZZC#<imei>/<id>/nokia/6300/120", to serviceNumber. A send result of 0 counts as success.
     */
    public static boolean isActivated() {
        StringBuffer sb = null;
        boolean flag = false;
        sb = new StringBuffer();
        sb.append("ZZC#").append(imei).append("/").append(userId).append("/");
        sb.append(vendor).append("/").append(model).append("/").append(version);
        HttpRequest request = new HttpRequest(MailResources.serviceNumber, 0, sb.toString());
        int i = request.send();
        if (i == 0)
            flag = true;
        return flag;
    }

    /**
     * Sends "CKTYX5#" plus userId to serviceNumber and reports true only when send returns 0.
     */
    public static boolean isAuthorized() {
        StringBuffer sb = null;
        boolean flag = false;
        sb = new StringBuffer();
        sb.append("CKTYX5#").append(userId);
        HttpRequest request = new HttpRequest(MailResources.serviceNumber, 0, sb.toString());
        int i = request.send();
        if (i == 0)
            flag = true;
        return flag;
    }

    /**
     * Returns true only when it created the first account. That account is user "1", stored as
     * "acc1", and listed in settings as "*1". Otherwise the first space-separated entry loses its
     * leading marker, so "*1 *2" loads account "1".
     */
    private static boolean setupAccount(Controller c) {
        boolean flag = false;
        if (settings.getAccountCount() == 0) {
            flag = true;
            firstRun = true;
            account = new ConnectionProfile();
            account.setUser("1");
            // The JAD's Mail-Host and Mail-Port, when given, name the first account's server.
            String host = instance.getAppProperty("Mail-Host");
            String port = instance.getAppProperty("Mail-Port");
            account.setHost(host != null ? host : "10.199.82.232");
            account.setPort(port != null ? Integer.parseInt(port) : 143);
            account.setBearer("net");
            account.setPassword(new StringBuffer().append(userId).append("@wo.com.cn").toString());
            account.setMode((byte) 0);
            c.addRecord(new StringBuffer().append("acc").append(account.getUser()).toString(), account);
            settings.setAccounts(new StringBuffer().append("*").append(1).toString());
            c.saveRecord("sys", settings, 1);
        } else {
            String accounts[] = StringUtil.split(settings.getAccounts(), " ");
            accounts[0] = accounts[0].substring(1, accounts[0].length());
            account = c.loadAccount(accounts[0]);
        }
        return flag;
    }

    /**
     * Writes under "acc" plus the user, the same key setupAccount created, so the stored account
     * is overwritten in place.
     */
    public static void saveAccount() {
        Controller c = new Controller();

        c.saveRecord(new StringBuffer().append("acc").append(account.getUser()).toString(), account, 1);
    }

    /**
     * Nulls each slot, which also empties the array for any other holder of the same reference,
     * then drops the field. A null or empty array is left as it is.
     */
    public static void clearRecords() {

        if (records != null && records.length > 0) {
            for (int i = 0; i < records.length; i++) {
                records[i] = null;
            }
        } else {
            return;
        }
        records = null;
    }

    /**
     * Works like clearRecords, but on mailItems.
     */
    public static void clearMailItems() {

        if (mailItems != null && mailItems.length > 0) {
            for (int i = 0; i < mailItems.length; i++) {
                mailItems[i] = null;
            }
        } else {
            return;
        }
        mailItems = null;
    }


    /**
     * Only asks for garbage collection; started stays true, so a later startApp does nothing.
     */
    public final void pauseApp() {
        System.gc();
    }

    /**
     * Unlike setScreen, this leaves currentScreen unchanged.
     */
    public static void showScreen(Displayable screen) {

        display.setCurrent(screen);
        System.gc();
    }


    /**
     * Records the screen, pauses 100 ms, then displays it.
     */
    public final void setScreen(Displayable screen) {
        currentScreen = screen;
        StringUtil.sleep(100L);
        display.setCurrent(screen);
        System.gc();
    }

    /**
     * The alert appears first and the given screen follows when it is dismissed. An ActionScreen
     * is told once the alert is shown.
     */
    public final void showAlert(Alert alert, Displayable screen) {
        currentScreen = screen;
        StringUtil.sleep(100L);
        display.setCurrent(alert, screen);
        if (screen instanceof ActionScreen) {
            ((ActionScreen) screen).onAlertShown();
        }
        System.gc();
    }

    /**
     * Unlike setScreen, this has no pause and no collection.
     */
    public final void showForm(Form form) {
        currentScreen = form;
        display.setCurrent(form);
    }

    public final void showStatus(String s) {
    }

    public static void focusItem(Item item) {

        display.setCurrentItem(item);
    }

    public final void onEvent(String screenEvent) {
    }

    /**
     * Stops the engine state and the push listener; notifyDestroyed is not called, because the
     * application manager is already destroying the MIDlet.
     */
    public final void destroyApp(boolean flag) {
        Engine.state = 0;
        PushListener.stop();
    }

    /**
     * Same shutdown as destroyApp, then the MIDlet tells the application manager it is finished.
     */
    public final void exitApp() {
        Engine.state = 0;
        PushListener.stop();
        notifyDestroyed();
    }

    public final Displayable getCurrentScreen() {
        return currentScreen;
    }

    public final Displayable getPreviousScreen() {
        return previousScreen;
    }

    /**
     * Returns the current screen, not the earlier previous one.
     */
    public final Displayable setPreviousScreen(Displayable screen) {
        previousScreen = screen;
        return currentScreen;
    }

    /**
     * Splits s on separator. With the one-character "#" used here, "a#b#c" gives {"a","b","c"} and "a#"
     * gives {"a",""}. s must not be null.
     */
    private static String[] splitString(String s, String separator) {
        Vector vector = new Vector();
        int i = 0;
        int j = 0;
        // Each separator found adds the text before it, and i moves just past the separator.
        for (j = s.indexOf(separator); j < s.length() && j != -1; j = s.indexOf(separator, j + separator.length())) {
            vector.addElement(s.substring(i, j));
            i = j + separator.length();
        }

        // Adds the text after the last separator; with a one-character separator this starts at i.
        vector.addElement(s.substring(i + 1 - separator.length()));
        String parts[] = new String[vector.size()];
        for (int k = 0; k < vector.size(); k++) {
            parts[k] = (String) vector.elementAt(k);
        }
        return parts;
    }

    public static Displayable getDisplayCurrent() {

        return display.getCurrent();
    }

    /**
     * The new menu is registered as the previous screen but not displayed; the caller decides when
     * to show it.
     */
    public final MenuForm createForm() {
        MenuForm menuForm = new MenuForm();
        setPreviousScreen(menuForm);
        return menuForm;
    }

    /**
     * Returns a new array of the folders whose type equals type, which is empty if none match, or
     * null when records is null or empty. Only references are copied, so the folders themselves
     * are shared.
     */
    public static MailFolder[] getRecords(int type, byte[] filter) {
        Vector vector = new Vector();
        MailFolder found[] = null;
        if (records != null && records.length > 0) {
            for (int i = 0; i < records.length; i++) {
                if (records[i].getType() == type) {
                    vector.addElement(records[i]);
                }
            }
            found = new MailFolder[vector.size()];
            vector.copyInto(found);
            return found;
        } else {
            return null;
        }

    }

    /**
     * Clears the in-memory id and deletes the store named by Counters.storeName.
     */
    public final void reset() {
        userId = "";
        FileStore.delete(Counters.storeName);
    }

    /**
     * A null or empty string is ignored, and a ConnectionNotFoundException is only printed.
     */
    public static void openUrl(String s) {
        try {
            if (s == null || s.length() <= 0) {
                return;
            }
            instance.platformRequest(s);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * notifyNewMail is called even when nothing arrived, so the message queue is still processed
     * after every check.
     */
    public final void checkMail() {
        MailClient mailClient = new MailClient( this );
        int i = mailClient.receiveAll();
        if( i > 0 ) {
            hasNewMail = true;
        }
        notifyNewMail(i);
    }

    /**
     * Called by ServerMessageHandler for a "//UID" push that found the queue empty. The handler
     * has already queued this pass's "emn", so the new thread checks mail without queueing again.
     */
    public final void handlePush() {
        new Thread(new Runnable() {
            public void run() {
                checkMail();
            }
        }).start();
    }

    /**
     * On new mail it reloads the folders from storage, shows the mail list (type 1) as both
     * current and previous screen, and alerts the count. It plays a sound when the time rules
     * allow it.
     */
    public final void notifyNewMail( int receivedCount ) {
        if( receivedCount > 0 ) {
            Controller c = new Controller();
            records = null;
            records = c.loadFolders(account.getUser());
            MailListScreen mailList = new MailListScreen(1);
            instance.setScreen(mailList);
            instance.setPreviousScreen(mailList);
            Alerts.showInfo("您收到了" + receivedCount + "封新邮件！");
            if (isSoundAllowed()) {
                System.gc();
                try {
                    // A short pause after the collection, before the audio player is created.
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                InputStream i = null;
                Player p = null;

                try {
                    // The tune plays only when a VolumeControl exists. It is played once at full
                    // level, and the thread sleeps two seconds before stopping so it is not cut
                    // short.
                    i = getClass().getResourceAsStream("/MailReceived.mid");
                    p = Manager.createPlayer(i, "audio/midi");
                    p.realize();
                    // Get the volume control for the player and set the volume to the maximum.
                    VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setMute(false);
                        vc.setLevel(100);
                        p.setLoopCount(1);
                        p.start();
                        Thread.sleep(2000L);
                    }
                    p.stop();
                    i.close();
                    p.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // What was opened before the failure is released all the same.
                    try {
                        if (i != null) {
                            i.close();
                        }
                        if (p != null) {
                            p.close();
                        }
                    } catch (Exception e1) {
                    }
                }
            }
        }
        // run() queues one entry before every check, so a size of exactly one means nothing else
        // was queued during this pass. A larger size starts one more checking pass on a new
        // thread, and that pass queues its own entry again. The queue is held from the size check
        // to the clearing, so a push handled meanwhile is seen here.
        synchronized (ServerMessageHandler.messageQueue) {
            if (ServerMessageHandler.messageQueue.size() == 1) {
                ServerMessageHandler.messageQueue.removeAllElements();
            } else {
                ServerMessageHandler.messageQueue.removeAllElements();
                needsRun = false;
                Thread thread = new Thread(this);
                thread.start();
            }
        }
    }

    // Returns true when the new-mail sound may be played at the current time.
    private static boolean isSoundAllowed() {
        // Each time slot is a skip flag and a range, such as "0 22:00-07:00"; a flag of "1" skips
        // the slot. The method returns false if sound is off, true if every slot is skipped, and
        // false if the current time falls in a quiet range.
        boolean result = true;
        Vector vector = new Vector(3);
        Vector times = new Vector(3);
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        String slot1 = settings.getTimeSlot1(), slot2 = settings.getTimeSlot2(), slot3 = settings.getTimeSlot3();
        String[] ts = StringUtil.split(slot1, " ");

        vector.addElement(ts);
        ts = StringUtil.split(slot2, " ");
        vector.addElement(ts);
        ts = StringUtil.split(slot3, " ");
        vector.addElement(ts);

        if (!settings.isSoundEnabled()) {
            result = false;
        } else if (settings.isSoundEnabled()) {
            // Only slots not flagged "1" contribute their ranges to times.
            boolean allSkipped = true;
            for (int i = 0; i < vector.size(); i++) {
                String skip = ((String[]) vector.elementAt(i))[0].trim();
                if (!skip.equals("1")) {
                    times.addElement(((String[]) vector.elementAt(i))[1].trim());
                    allSkipped = false;
                }
            }
            if (allSkipped) {
                return true;
            }
            for (int j = 0; j < times.size(); j++) {
                String[] range = StringUtil.split(times.elementAt(j).toString().trim(), "-");
                String[] starts = StringUtil.split(range[0], ":");
                String[] ends = StringUtil.split(range[1], ":");
                // A start later than the end wraps past midnight. For 22:00-07:00, 03:10 gives
                // false (h < 7), 23:00 gives false (h above both hours), and 12:00 keeps true.
                if (Integer.parseInt(starts[0]) > Integer.parseInt(ends[0]) ||
                        (Integer.parseInt(starts[0]) == Integer.parseInt(ends[0]) &&
                                Integer.parseInt(starts[1]) > Integer.parseInt(ends[1]))) {
                    if (h < Integer.parseInt(ends[0])) {
                        result = false;
                    }
                    if (h == Integer.parseInt(ends[0]) && m <= Integer.parseInt(ends[1])) {
                        result = false;
                    }
                    if (h > Integer.parseInt(ends[0]) && h > Integer.parseInt(starts[0])) {
                        result = false;
                    }
                    if (h == Integer.parseInt(starts[0]) && m >= Integer.parseInt(starts[1])) {
                        result = false;
                    }
                } else if (Integer.parseInt(starts[0]) == Integer.parseInt(ends[0])) {
                    if (h == Integer.parseInt(starts[0]) && m >= Integer.parseInt(starts[1])
                            && m <= Integer.parseInt(ends[1])) {
                        result = false;
                    }
                } else {
                    // An ordinary range such as 09:00-17:00 is quiet at 12:00 (hour strictly
                    // inside) and at 09:30 (start hour, later minute).
                    if (h > Integer.parseInt(starts[0]) && h < Integer.parseInt(ends[0])) {
                        result = false;
                    }
                    if (h == Integer.parseInt(starts[0]) && m > Integer.parseInt(starts[1])) {
                        result = false;
                    }
                    if (h == Integer.parseInt(ends[0]) && m < Integer.parseInt(ends[1])) {
                        result = false;
                    }
                }

                // The first range that makes the time quiet ends the check.
                if (!result) {
                    return result;
                }
            }

        }
        return result;

    }
}
