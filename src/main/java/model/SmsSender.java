package model;

/**
 * A brand name an SMS can be sent from; the senders list shows its "from" text.
 */
public class SmsSender {
    private int id;
    private String from;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    public String toString() {
        return from;
    }
}
