/*
 * Value object for one inbox entry: the process ID, summary and HTML detail are set at
 * construction, while the process type, user comment and approval flag are set later through
 * setters, with the flag starting false.
 */
package za.co.mirobex.model;

public class InboxItem {

    /**
     * Inbox fills this from the entry's hashCode field.
     */
    private long processID;
    private String shortDescription;
    private String htmlContent;
    private String processType;
    private String userComment;
    private boolean didApprove;


    public InboxItem(long pProcessID, String pShortDescription, String pHtmlContent) {
        this.didApprove = false;

        setProcessID(pProcessID);
        setShortDescription(pShortDescription);
        setHtmlContent(pHtmlContent);
    }

    /**
     * Returns only the summary, so anything that renders items through toString shows that text.
     */
    public String toString() {
        return shortDescription;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public long getProcessID() {
        return processID;
    }

    public void setProcessID(long processID) {
        this.processID = processID;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public boolean isDidApprove() {
        return didApprove;
    }

    public void setDidApprove(boolean didApprove) {
        this.didApprove = didApprove;
    }
}
