/*
 * Holds a contact note as plain fields filled through setters, and Task extends it with a due date
 * and a reminder time. Several getters read a field under another name: getSubject returns title,
 * getContent returns note and getAgentName returns creatorName, so renaming a field means changing
 * its getter too.
 */
package model;

import java.io.Serializable;

/**
 * A note on a contact (/v1/notecontact rows with task_type 0); created is as the server sends it.
 */
public class Note implements Serializable {
    private String id;
    private String contactId;
    private String title;
    private String note;
    /**
     * A plain long that stays 0 until setCreated is called; nothing here converts or checks it.
     */
    private long created;
    private String creator;
    private String creatorName;
    /**
     * status and taskType are plain ints with no range check here; any value set is kept as given.
     */
    private int status;
    private int taskType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public String getAgentName() {
        return creatorName;
    }

    public String getContent() {
        return note;
    }

    public String getSubject() {
        return title;
    }
}
