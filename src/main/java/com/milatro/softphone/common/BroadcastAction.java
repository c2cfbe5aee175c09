package com.milatro.softphone.common;

/**
 * The local broadcasts the app's screens and its service send each other.
 */
public enum BroadcastAction {
    CALL_HANDLED_ON_OTHER_DEVICE,
    CALL_MEDIA_CHANGE,
    CALL_SIGNAL_CHANGE,
    CONNECTION_STATE,
    END_CALL_FROM_DIAL,
    FINISH_SUBDOMAIN_ACTIVITY,
    TELEPHONY_STATE_CHANGE,
    UPDATE_CONTACT,
    UPDATE_CONTACT_FIELD,
    UPDATE_RECENTS,
    UPDATE_TICKETS,
    UPDATE_TICKET_NOTE;

    public String getAction() {
        return "com.milatro.softphone." + name();
    }
}
