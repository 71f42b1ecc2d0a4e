/*
 * Holds the choices returned by the timestamp approval dialog: whether signing of the timestamp
 * request is approved, and whether to stop asking.
 */
package hu.zensafen.keaesz.standalone.callback;

/**
 * The class define an Approval Reponse Dialog Result
 */
public class ApprovalResponse {
    private boolean approve;
    /**
     * The timestamp callback stores this in the general settings only when approve is also true.
     */
    private boolean noMoreNotification;

    public boolean isApprove() {
        return approve;
    }

    public void setApprove(boolean approve) {
        this.approve = approve;
    }

    public boolean isNoMoreNotification() {
        return noMoreNotification;
    }

    public void setNoMoreNotification(boolean noMoreNotification) {
        this.noMoreNotification = noMoreNotification;
    }
}
