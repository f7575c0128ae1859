/*
 * Keeps the settings as fields with defaults: no accounts, the data directory as storage path,
 * three time slots, a zero count, an empty user id, and intro and sound on. getAccountCount is the
 * only member that computes anything; every other method stores or returns a field unchecked.
 */
package unnamed;

/**
 * The program's settings, stored by Controller as the record store "sys". The accounts string
 * lists the accounts as space-separated entries, each behind a one-character marker ("*1").
 * Each time slot reads "<flag> <HH:MM-HH:MM>"; a flag of "1" leaves the slot out of the quiet
 * hours.
 */
public final class Settings {
    private int state = 0;
    private String accounts = "";
    /**
     * Read from MailResources.dataDir when the object is created, not when getStoragePath is
     * called.
     */
    private String storagePath = MailResources.dataDir;
    /**
     * All three default slots carry flag "1", so by the rule above none counts toward quiet hours
     * until changed.
     */
    private String timeSlot1 = "1 22:00-07:00";
    private String timeSlot2 = "1 12:00-13:00";
    private String timeSlot3 = "1 00:00-00:00";
    private int totalCount = 0;
    private String userId = "";
    /**
     * Both switches default to on.
     */
    private boolean introEnabled = true;
    private boolean soundEnabled = true;

    public Settings() {
    }

    public final int getAccountCount() {
        // Null or blank accounts count as 0 rather than as the one empty entry that split would
        // return.
        if (accounts == null || accounts.trim().length() == 0) {
            return 0;
        }
        // Trim only removes outer spaces and split keeps empty entries, so "*1a *1b" counts 2 but
        // "*1a  *1b" counts 3.
        return StringUtil.split(accounts.trim(), " ").length;
    }

    public final String getAccounts() {
        return accounts;
    }

    public final void setAccounts(String accounts) {
        this.accounts = accounts;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final String getStoragePath() {
        return storagePath;
    }

    public final void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public final String getTimeSlot1() {
        return timeSlot1;
    }

    public final void setTimeSlot1(String timeSlot) {
        this.timeSlot1 = timeSlot;
    }

    public final String getTimeSlot2() {
        return timeSlot2;
    }

    public final void setTimeSlot2(String timeSlot) {
        this.timeSlot2 = timeSlot;
    }

    public final String getTimeSlot3() {
        return timeSlot3;
    }

    public final void setTimeSlot3(String timeSlot) {
        this.timeSlot3 = timeSlot;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final boolean isIntroEnabled() {
        return introEnabled;
    }

    public final void setIntroEnabled(boolean introEnabled) {
        this.introEnabled = introEnabled;
    }

    public final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public final void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
}
