/*
 * Carries one contact as plain fields: identity (id, userId, extension), display data (name,
 * avatar, job title, and company and account manager each as an id plus a name), one phone and one
 * email each paired with a field id, and the list role codes type and source. Being Serializable,
 * it can be passed whole between screens, its selection flag included.
 */
package model;

import java.io.Serializable;

/**
 * A row of the contact lists and the contact handed to the detail screen. type: -1 header row,
 * 1 agent, 2 customer, 3 device contact. source: 1 agent, 2 server contact, 3 unknown number.
 */
public class Contact implements Serializable {
    private String id;
    private String name;
    private String avatar;
    private int contactType;
    private String jobTitle;
    private String companyId;
    private String companyName;
    /**
     * created is a primitive long, so a contact whose creation time was never set reads as 0, not
     * null.
     */
    private long created;
    private String accountManagerId;
    private String accountManagerName;
    private String phone;
    /**
     * Phone and email each keep a separate field id next to their value; setting a value does not
     * change its field id, or the reverse.
     */
    private String phoneFieldId;
    private String email;
    private String emailFieldId;
    /**
     * userId is separate from id: getKey uses userId, so the agent picker can treat two rows with
     * different ids as the same agent.
     */
    private String userId;
    private String extension;
    private String label;
    private int type;
    private int source;
    /**
     * selected is view state kept on the model; since the class is Serializable, it travels with
     * the contact when the contact is passed along.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getAccountManagerId() {
        return accountManagerId;
    }

    public void setAccountManagerId(String accountManagerId) {
        this.accountManagerId = accountManagerId;
    }

    public String getAccountManagerName() {
        return accountManagerName;
    }

    public void setAccountManagerName(String accountManagerName) {
        this.accountManagerName = accountManagerName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * The subtitle a customer row shows instead of its phone; nothing sets it yet, so rows fall
     * back to the phone.
     */
    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Rows of the agent picker are matched by the agent's user id.
     */
    public String getKey() {
        // Returns userId rather than id; a contact whose userId was never set yields a null key.
        return userId;
    }

    /**
     * The line the agent picker shows under the name.
     */
    public String getSecondaryText() {
        // Returns the email, not the phone; it stays null until setEmail is called.
        return email;
    }

    /**
     * Writes the extension field, the one getExtension returns; no other setter changes it.
     */
    public void setSipExtension(String sipExtension) {
        this.extension = sipExtension;
    }
}
