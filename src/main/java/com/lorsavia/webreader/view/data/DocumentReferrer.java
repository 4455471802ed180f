package com.lorsavia.webreader.view.data;

import java.io.Serializable;

/**
 * A referrer site whose login opens a document: its login url, the url it lands on after a
 * successful login, and how many days that login stays valid.
 */
public class DocumentReferrer implements Serializable {

    private String url;

    private String successUrl;

    private int expirationDays;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public void setSuccessUrl(String successUrl) {
        this.successUrl = successUrl;
    }

    public int getExpirationDays() {
        return expirationDays;
    }

    public void setExpirationDays(int expirationDays) {
        this.expirationDays = expirationDays;
    }
}
