package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;
import java.util.List;

/**
 * One server message with its id, how many times it is shown at most, its text and up to three
 * buttons.
 */
public class MessageData implements Serializable {

    private int messageId;

    private int numberViews;

    private String message;

    private List<MessageButtons> buttons;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getNumberViews() {
        return numberViews;
    }

    public void setNumberViews(int numberViews) {
        this.numberViews = numberViews;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<MessageButtons> getButtons() {
        return buttons;
    }

    public void setButtons(List<MessageButtons> buttons) {
        this.buttons = buttons;
    }
}
