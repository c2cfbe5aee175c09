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

    public String getDate() {
        return dateTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public String getTime() {
        return shortDate;
    }

    public void setTime(String time) {
        this.shortDate = time;
    }

    public void setStartTime(String time) {
        this.shortDate = time;
    }

    /** The duration text, kept in content so that CallLogDatabase.update stores it. */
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

    public String getPhone() {
        return phoneNumber;
    }

    public void setPhone(String phone) {
        this.phoneNumber = phone;
    }

    public void setNumber(String number) {
        this.phoneNumber = number;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDisplayName() {
        return fullName;
    }

    public void setDisplayName(String name) {
        this.fullName = name;
    }

    public void setName(String name) {
        this.fullName = name;
    }
}
