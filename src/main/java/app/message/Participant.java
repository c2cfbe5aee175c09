package app.message;

import java.io.Serializable;

/**
 * A chat user as a member of a conversation: the users table (full_name, avatar) plus the role the
 * participants table keeps for them.
 */
public class Participant implements Serializable {
    private String userId;
    private String fullName;
    private String avatar;
    private String role;

    public Participant(String userId) {
        this.userId = userId;
    }

    public String getUserId() { return userId; }
    public String getFullName() { return fullName; }
    public String getAvatar() { return avatar; }
    public void setRole(String role) { this.role = role; }
    public void setDisplayName(String name) { this.fullName = name; }
    public void setAvatarUrl(String url) { this.avatar = url; }
}
