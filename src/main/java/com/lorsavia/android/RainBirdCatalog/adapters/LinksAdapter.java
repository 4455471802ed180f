/*
 * Lists every link on the application's pages whose target starts with "http" or "mailto:",
 * gathered once at construction, and shows each by its alt text. A second list kept in step with
 * the links records the folio of the page each link came from. Tapping a row reports the link and
 * folio to Tracker and then asks the hosting LorsaviaActivity to open the URL.
 */
package com.lorsavia.android.RainBirdCatalog.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.List;

public class LinksAdapter extends BaseAdapter {
    private static final String LOG_TAG = "LinksAdapter";

    /**
     * links and folios grow together, so index i in one matches index i in the other.
     */
    List<LinkData> links = new ArrayList<LinkData>();

    // Used only to associate a page with a link
    List<String> folios = new ArrayList<String>();

    private Context context;

    private View.OnClickListener linkClickListener = new LinkClickListener();

    public LinksAdapter(Context context) {
        this.context = context;
        loadLinks();
    }

    /**
     * The "http" prefix also admits "https" links; a null target or any other scheme is skipped.
     * Pages are read only here, so later page changes do not appear.
     */
    protected void loadLinks() {
        // The context must be a LorsaviaActivity whose application is a LorsaviaApplication.
        for (PageMetadata page : ((LorsaviaApplication) ((LorsaviaActivity) context)
                .getApplication()).getPages()) {
            if (page.getLinks() != null) {
                for (LinkData data : page.getLinks()) {
                    if ((data.getLink() != null && data.getLink().startsWith("http"))
                            || (data.getLink() != null && data.getLink().startsWith("mailto:"))) {
                        links.add(data);
                        folios.add(page.getFolio());
                    }
                }
            }
        }
        Log.d(LOG_TAG, "init: size of links is " + links.size());
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        LinkData data = links.get(position);
        // The link's own id serves as the row id.
        return data.getLinkId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinkData data = (LinkData) getItem(position);
        String folio = folios.get(position);
        if (data == null) {
            return null;
        }
        else {
            LinkViewHolder holder = null;
            View view = null;
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.links_item, null);
                holder = new LinkViewHolder();
                holder.linkView = (TextView) view.findViewById(R.id.actives_item_view);
                holder.link = data.getLink();
                holder.alt = data.getAlt();
                holder.folio = folio;

                view.setTag(holder);
                view.setOnClickListener(linkClickListener);
            }
            else {
                // A reused row's holder is refilled with this position's link, alt text and folio,
                // so the shared listener acts on the row now shown.
                holder = (LinkViewHolder) convertView.getTag();
                holder.link = data.getLink();
                holder.alt = data.getAlt();
                holder.folio = folio;
                view = convertView;
            }
            holder.linkView.setText(holder.alt);
            return view;
        }
    }

    static class LinkViewHolder {
        TextView linkView;

        String link;

        String alt;

        String folio;
    }

    /**
     * Holds no state; everything it needs comes from the tapped view's holder and its context,
     * which must be a LorsaviaActivity.
     */
    static class LinkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LinkViewHolder holder = (LinkViewHolder) v.getTag();

            Tracker.trackClickedLink(null, holder.link, holder.folio, null, null);

            ((LorsaviaActivity) v.getContext()).openUrl(holder.link);
        }
    }
}
