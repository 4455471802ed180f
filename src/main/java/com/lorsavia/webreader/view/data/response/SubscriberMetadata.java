package com.lorsavia.webreader.view.data.response;

/**
 * Reply of a subscriber login: the subscriber id, and whether the e-mail address belongs to a
 * subscriber the server already knows.
 */
public class SubscriberMetadata extends WSBase {

    private String subscriberId;

    private boolean foundExistingSubscriber;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public boolean foundExistingSubscriber() {
        return foundExistingSubscriber;
    }

    public void setFoundExistingSubscriber(boolean foundExistingSubscriber) {
        this.foundExistingSubscriber = foundExistingSubscriber;
    }
}
