/*
 * Carries one ticket's fields as set one by one through setters; nothing is checked or derived,
 * and each getter returns what was last set, or the Java default of null or 0 when nothing was.
 * Many getters read a field under a different name, so renaming either side means following the
 * pairs noted below.
 */
package model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A ticket as the /v1/ticket list returns it. serial is the number shown as "#serial", createReason the channel it came from.
 */
public class Ticket implements Serializable {
    private String id;
    private int serial;
    private String subject;
    private String creator;
    private int createReason;
    private String contact;
    private String contactName;
    private String company;
    private String companyName;
    private String assignee;
    private String assigneeGroup;
    private String assigneeName;
    /**
     * priority, status and type are unchecked ints; whatever code is set is returned unchanged.
     */
    private int priority;
    private int status;
    private int type;
    private long created;
    private long updated;
    private int ticketRole;
    private int contactType;
    private List<String> ccs;
    private String avatar;
    private String facebookId;
    private Map<String, String> metadata;

    /**
     * Reads id, the value given to setId.
     */
    public String getTicketId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns serial, so a ticket with serial 42 is the one shown as "#42".
     */
    public int getNumber() {
        return serial;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Returns createReason, the code given to setCreateReason, unchanged.
     */
    public int getChannelType() {
        return createReason;
    }

    public void setCreateReason(int createReason) {
        this.createReason = createReason;
    }

    public String getContactId() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * Returns contactName, not the contact id held in contact and read by getContactId.
     */
    public String getCustomerName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Returns assignee, which is separate from the display name in assigneeName.
     */
    public String getAssigneeId() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getAssigneeGroup() {
        return assigneeGroup;
    }

    public void setAssigneeGroup(String assigneeGroup) {
        this.assigneeGroup = assigneeGroup;
    }

    /**
     * Returns assigneeName; it is not derived from assignee, so the two disagree if only one of
     * them is set.
     */
    public String getAgentName() {
        return assigneeName;
    }

    public void setAssigneeName(String assigneeName) {
        this.assigneeName = assigneeName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreatedTime() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setTicketRole(int ticketRole) {
        this.ticketRole = ticketRole;
    }

    public int getContactType() {
        return contactType;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds to it changes this ticket;
     * it is null until setCcs is called.
     */
    public List<String> getCcs() {
        return ccs;
    }

    public void setCcs(List<String> ccs) {
        this.ccs = ccs;
    }

    public String getAgentAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Returns facebookId, the value set through setFacebookId.
     */
    public String getFbPageId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    /**
     * Returns the metadata map by reference, and null when none was set.
     */
    public Map<String, String> getCustomData() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
