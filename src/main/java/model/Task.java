package model;

/**
 * A task on a contact (/v1/notecontact rows with task_type 1): a note with a due date and a
 * reminder time.
 */
public class Task extends Note {
    private long dueDate;
    private long reminderTime;

    public long getDueDate() {
        return dueDate;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    public void setReminderTime(long reminderTime) {
        this.reminderTime = reminderTime;
    }

    public long getReminder() {
        return reminderTime;
    }
}
