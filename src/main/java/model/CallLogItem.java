package model;

/**
 * One entry of the recent-calls list, built from call-log rows with addCall. Type 0 is a date
 * header whose duration holds the header text.
 */
public class CallLogItem {
    private int type;
    private String duration;
    private String name;
    private String phoneNumber;
    private String time;
    private String dateTime;

    /** Takes the row's fields; count is the number of calls the entry stands for (always 1 here). */
    public void addCall(CallHistoryItem item, int count) {
        this.type = item.getCallType();
        this.duration = item.getDuration();
        this.name = item.getFullName();
        this.phoneNumber = item.getPhoneNumber();
        this.time = item.getShortDate();
        this.dateTime = item.getDateTime();
    }

    public int getType() {
        return type;
    }

    public String getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    /** For agent calls (types 1 and 2) the stored number is the agent's user id or extension. */
    public String getNumber() {
        return phoneNumber;
    }

    public String getTime() {
        return time;
    }

    public String getDateTime() {
        return dateTime;
    }
}
