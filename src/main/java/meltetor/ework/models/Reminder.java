/*
 * Plain data holder for one reminder: the assignment it belongs to, its reminder time, a sent
 * flag, and the assignment's title and due date carried along with it.
 */
package meltetor.ework.models;

public class Reminder {

    private int id;
    private int assignmentId;
    private long reminderTime;
    /**
     * An int flag rather than a boolean; the two-argument constructor starts it at 0.
     */
    private int isSent; // 0 = not sent

    private String assignmentTitle;
    private String dueDate;

    /**
     * Leaves every field at its default (0 or null), so callers fill it through the setters.
     */
    public Reminder() {
    }

    public Reminder(int assignmentId, long reminderTime) {
        this.assignmentId = assignmentId;
        this.reminderTime = reminderTime;
        this.isSent = 0;
    }

    public int getId() {
        return id;
    }

    public int getAssignmentId() {
        return assignmentId;
    }

    public long getReminderTime() {
        return reminderTime;
    }

    public int getIsSent() {
        return isSent;
    }

    public String getAssignmentTitle() {
        return assignmentTitle;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAssignmentId(int assignmentId) {
        this.assignmentId = assignmentId;
    }

    public void setReminderTime(long reminderTime) {
        this.reminderTime = reminderTime;
    }

    public void setIsSent(int isSent) {
        this.isSent = isSent;
    }

    public void setAssignmentTitle(String assignmentTitle) {
        this.assignmentTitle = assignmentTitle;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
