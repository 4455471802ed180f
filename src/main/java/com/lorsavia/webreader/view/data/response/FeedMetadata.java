package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.FeedData;

import java.util.LinkedList;

/**
 * The feeds of a collection, built from the feed service's list.
 */
public class FeedMetadata extends WSBase {

    private LinkedList<FeedData> feeds;

    public LinkedList<FeedData> getFeeds() {
        return feeds;
    }

    public void setFeeds(LinkedList<FeedData> feeds) {
        this.feeds = feeds;
    }
}
