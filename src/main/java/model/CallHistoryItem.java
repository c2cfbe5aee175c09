package model;

/**
 * One row of the call log (table call_logs). type: 1 and 4 answered incoming, 2 and 3 outgoing,
 * 5 and 6 missed. content holds the duration text ("00:00" until the call ends); shortDate the
 * time of day shown in lists; dateTime the sortable yyyyMMddHHmmss stamp.
 */
public class CallHistoryItem {
    private int id;
    private String dateTime;
    private String content;
    private int type;
    private String shortDate;
    private double durationValue;
    private String phoneNumber;
    private String fullName;

    public CallHistoryItem() {
    }

    public CallHistoryItem(String duration, String dateTime, int type) {
        this.content = duration;
        this.dateTime = dateTime;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getCallType() {
        return type;
    }

    public void setStatus(int type) {
        this.type = type;
    }

    public String getShortDate() {
        return shortDate;
    }

    public void setShortDate(String shortDate) {
        this.shortDate = shortDate;
    }

    /** The duration text, kept in content (the content and duration columns). */
    public String getDuration() {
        return content;
    }

    public void setDuration(String duration) {
        this.content = duration;
    }

    /** The numeric duration column as read back from the database. */
    public void setDuration(double duration) {
        this.durationValue = duration;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
