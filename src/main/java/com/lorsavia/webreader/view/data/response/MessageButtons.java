package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * A button of a server message: its label and the link it opens (blank for none).
 */
public class MessageButtons implements Serializable {

    private String text;

    private String link;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
