/*
 * Holds one entry of a ticket's timeline as plain fields, and one class serves every channel, so
 * each entry fills only the fields its kind uses: text and file fields, task dates, call-log
 * fields, video recordings in videoLogs, or page and comment fields. Nothing is validated or
 * derived; each getter returns what was last set or the Java default. Many getters read a field
 * under a different name, so a rename must follow the pairs noted below.
 */
package model;

import java.io.Serializable;
import java.util.Map;

/**
 * A note in a ticket's timeline (/v1/ticketnote): a text note or task (channel 0), a call or voicemail log (1, 2) or a Facebook comment or message (6, 7).
 */
public class TicketNote implements Serializable {
    private String id;
    private String ticketId;
    /**
     * Read back through isHighlighted.
     */
    private boolean internal;
    private String note;
    /**
     * fileId and fileName are stored separately; getFileName does not derive a name from fileId.
     */
    private String fileId;
    private String fileName;
    private String creator;
    private String creatorName;
    private String creatorAvatar;
    private int noteType;
    /**
     * Read back through getTaskStatus.
     */
    private int taskType;
    private String callLogId;
    private int channel;
    /**
     * Kept as a single string exactly as set.
     */
    private String callLogData;
    private long created;
    private long updated;
    private long taskDueDate;
    private long taskReminderTime;
    private String callId;
    /**
     * duration and answerDuration are separate values: getCallDuration returns answerDuration,
     * while duration is only stored through setDuration.
     */
    private int duration;
    private long answerDuration;
    /**
     * Read back through getStartTime, and it is separate from created, so the two times can
     * differ.
     */
    private long timestamp;
    private String fromNumber;
    private String fromName;
    private String toNumber;
    private String toName;
    private boolean videoCall;
    /**
     * Maps each key to one VideoCallLog; the map is stored and returned by reference and is null
     * until setVideoLogs is called.
     */
    private Map<String, VideoCallLog> videoLogs;
    private String recordingUrl;
    private String facebookPageId;
    private String facebookPostId;
    private boolean canHide;
    private boolean hidden;
    private boolean comment;
    private String commentId;
    private String parentId;
    private boolean canComment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public boolean isHighlighted() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String getContent() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Returns creatorName, the display name set through setCreatorName.
     */
    public String getOwnerName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    /**
     * Returns creatorAvatar, set through setCreatorAvatar.
     */
    public String getAvatar() {
        return creatorAvatar;
    }

    public void setCreatorAvatar(String creatorAvatar) {
        this.creatorAvatar = creatorAvatar;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public int getTaskStatus() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public void setCallLogId(String callLogId) {
        this.callLogId = callLogId;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getCallLogData() {
        return callLogData;
    }

    public void setCallLogData(String callLogData) {
        this.callLogData = callLogData;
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

    /**
     * Returns taskDueDate; it and getRemindTime stay 0 unless set, as they are for entries that
     * are not tasks.
     */
    public long getDueDate() {
        return taskDueDate;
    }

    public void setTaskDueDate(long taskDueDate) {
        this.taskDueDate = taskDueDate;
    }

    public long getRemindTime() {
        return taskReminderTime;
    }

    public void setTaskReminderTime(long taskReminderTime) {
        this.taskReminderTime = taskReminderTime;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getCallDuration() {
        return answerDuration;
    }

    public void setAnswerDuration(long answerDuration) {
        this.answerDuration = answerDuration;
    }

    public long getStartTime() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * getCallerId and getCalleeId return the from and to numbers; the matching display names come
     * from getFromName and getToName.
     */
    public String getCallerId() {
        return fromNumber;
    }

    public void setFromNumber(String fromNumber) {
        this.fromNumber = fromNumber;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getCalleeId() {
        return toNumber;
    }

    public void setToNumber(String toNumber) {
        this.toNumber = toNumber;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public Map<String, VideoCallLog> getVideoLogs() {
        return videoLogs;
    }

    public void setVideoLogs(Map<String, VideoCallLog> videoLogs) {
        this.videoLogs = videoLogs;
    }

    public void setRecordingUrl(String recordingUrl) {
        this.recordingUrl = recordingUrl;
    }

    public String getFbPageId() {
        return facebookPageId;
    }

    public void setFacebookPageId(String facebookPageId) {
        this.facebookPageId = facebookPageId;
    }

    public void setFacebookPostId(String facebookPostId) {
        this.facebookPostId = facebookPostId;
    }

    /**
     * canHide says whether the entry may be hidden and isHidden says whether it is hidden now; the
     * two are set independently.
     */
    public boolean canHide() {
        return canHide;
    }

    public void setCanHide(boolean canHide) {
        this.canHide = canHide;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Reads canComment, set through setCanComment.
     */
    public boolean canReply() {
        return canComment;
    }

    public void setCanComment(boolean canComment) {
        this.canComment = canComment;
    }
}
