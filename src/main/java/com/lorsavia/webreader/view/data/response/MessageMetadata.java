package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * Server messages for the collection, each to be shown a limited number of times.
 */
public class MessageMetadata extends WSBase {

    private List<MessageData> messages;

    public List<MessageData> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageData> messages) {
        this.messages = messages;
    }
}
