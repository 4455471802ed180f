/*
 * Supplies section header views for a sectioned list, one per feed, each showing that feed's
 * title.
 */
package com.lorsavia.android.RainBirdCatalog.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.cms.data.FeedData;

import java.util.List;

public class FeedSectionAdapter extends SectionedAdapter {

    List<FeedData> feeds;

    Context context;

    public FeedSectionAdapter(Context context, List<FeedData> feeds) {
        this.feeds = feeds;
        this.context = context;
    }

    @Override
    protected View getSectionView(String section, int pos, View convertView, ViewGroup parent) {
        View retValue = null;

        // A null list or a position past the end returns no view.
        if (feeds == null || feeds.size() <= pos) {
            return retValue;
        }

        FeedData data = feeds.get(pos);

        // A fresh header is inflated on every call; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        retValue = inflater.inflate(R.layout.feed_section, null);
        TextView textView = (TextView) retValue.findViewById(R.id.feed_section_view);
        textView.setText(data.getTitle());
        return retValue;
    }

    public List<FeedData> getFeeds() {
        return feeds;
    }

    /**
     * Headers read the new list the next time they are built.
     */
    public void setFeeds(List<FeedData> feeds) {
        this.feeds = feeds;
    }

}
