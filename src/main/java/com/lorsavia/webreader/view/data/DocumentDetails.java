package com.lorsavia.webreader.view.data;

import com.lorsavia.webreader.util.Point;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;

import java.util.List;

/**
 * Full details of one document (issue): its metadata plus title, page count, first page, cover
 * size, referrer logins and the message shown when access is denied.
 */
public class DocumentDetails extends DocumentMetadata {

    /**
     * How a reader gains access to a document.
     */
    public enum LOGIN_TYPE {
        NO_LOGIN, REFERRER_LOGIN, SUBSCRIBER_LOGIN, ECOMMERCE_INAPP_LOGIN
    }

    private String title;

    private int numPages;

    private int initialPage;

    private Point coverSize;

    private List<DocumentReferrer> referrers;

    private MessageData accessDeniedMsg;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    public int getInitialPage() {
        return initialPage;
    }

    public void setInitialPage(int initialPage) {
        this.initialPage = initialPage;
    }

    public Point getCoverSize() {
        return coverSize;
    }

    public void setCoverSize(Point coverSize) {
        this.coverSize = coverSize;
    }

    public List<DocumentReferrer> getReferrers() {
        return referrers;
    }

    public void setReferrers(List<DocumentReferrer> referrers) {
        this.referrers = referrers;
    }

    public MessageData getAccessDeniedMsg() {
        return accessDeniedMsg;
    }

    public void setAccessDeniedMsg(MessageData accessDeniedMsg) {
        this.accessDeniedMsg = accessDeniedMsg;
    }
}
