/*
 * Binds a list of feed articles to list rows showing a title and a teaser, coloring both by
 * whether the article appears in the visited database reached through the hosting
 * LorsaviaActivity. Row views are reused through a holder stored as the view's tag, and one shared
 * click listener reads that holder to open the tapped article. Each bind writes the current
 * article id into the holder, so a recycled row opens the article it now shows.
 */
package com.lorsavia.android.RainBirdCatalog.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;

import java.util.LinkedList;

public class FeedArticleAdapter extends BaseAdapter {

    Context context;

    LinkedList<ArticleData> articles;

    int width;

    int height;

    String[] categories;

    LorsaviaService service;

    private static final String LOG_TAG = "FeedArticleAdapter";

    public FeedArticleAdapter(Context context, LinkedList<ArticleData> articles, LorsaviaService service,
            int width, int height, String[] categories) {
        this.context = context;
        this.articles = articles;
        this.service = service;
        this.width = width;
        this.height = height;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return articles == null ? 0 : articles.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null, which getView turns into a null view.
        return articles != null && articles.size() > position ? articles.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, not article ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retValue = null;

        if (articles == null)
            return null;

        Object obj = getItem(position);
        if (obj == null) {
            return null;
        }
        ArticleData data = (ArticleData) obj;

        ArticleViewHolder vHolder = null;
        // A new row is inflated once and given a holder and the shared click listener; its image
        // view stays hidden.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retValue = inflater.inflate(R.layout.article_item, null);
            vHolder = new ArticleViewHolder();
            vHolder.titleView = (TextView) retValue.findViewById(R.id.article_item_view);
            vHolder.teaserView = (TextView) retValue.findViewById(R.id.article_item_view2);
            vHolder.imageView = (WSImageView) retValue.findViewById(R.id.article_item_view3);
            vHolder.imageView.setVisibility(View.GONE);
            retValue.setTag(vHolder);
            retValue.setOnClickListener(itemClickListener);
        }
        else {
            // A recycled row keeps its holder and listener, and only the content set below
            // changes.
            vHolder = (ArticleViewHolder) convertView.getTag();
            retValue = convertView;
        }
        // Color the item according to whether the article was already visited
        Cursor visitedRecord = null;
        VisitedDatabaseAdapter adapter = null;
        try {
            // The context must be a LorsaviaActivity, or this cast throws. The visited database
            // is opened and closed once per bound row.
            adapter = ((LorsaviaActivity) this.context).getAdapter();
            adapter.open();
            visitedRecord = adapter.getVisited(data.getCmsId());
            // A row counts as visited when the lookup returns at least one row whose first column
            // equals the article's CMS id; otherwise the unvisited colors are set, which also
            // clears colors left on a reused row.
            if (visitedRecord != null && visitedRecord.getCount() > 0
                    && visitedRecord.getString(0).equals(data.getCmsId())) {
                vHolder.titleView.setTextColor(context.getResources().getColor(
                        R.color.visitedTitle));
                vHolder.teaserView.setTextColor(context.getResources().getColor(
                        R.color.visitedTeaser));
            }
            else {
                vHolder.titleView.setTextColor(context.getResources().getColor(
                        R.color.unvisitedTitle));
                vHolder.teaserView.setTextColor(context.getResources().getColor(
                        R.color.unvisitedTeaser));
            }
            visitedRecord.close();
            visitedRecord.deactivate();
            adapter.close();
        } catch (SQLException ex) {
            Log.d(LOG_TAG, "Failed in opening visited.db");

        } finally {
            // Runs even after an exception, so the cursor and the visited database are released in
            // every case.
            if (visitedRecord != null) {
                visitedRecord.close();
            }
            if (adapter != null) {
                adapter.close();
            }
        }

        vHolder.titleView.setText(data.getTitle());
        String desc = data.getTeaser();
        // handle the case where the text has webpage characters embedded
        if (desc != null) {
            // Teasers holding '<' or '&' are escaped, and the escaped text replaces the article's
            // own teaser.
            if (desc.indexOf('<') >= 0 || desc.indexOf('&') >= 0) {
                desc = AdSizes.escapeHtml(desc);
                data.setTeaser(desc);
            }
        }

        vHolder.articleId = data.getArticleId();
        vHolder.teaserView.setText(desc);
        vHolder.teaserView.setMaxLines(2);
        return retValue;
    }

    static class ArticleViewHolder {
        TextView titleView;

        TextView teaserView;

        String articleId;

        WSImageView imageView;
    }

    /**
     * Marks the row visited at once, using the title color for both lines, then asks the activity
     * to open the article with the adapter's categories.
     */
    class ArticleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ArticleViewHolder holder = (ArticleViewHolder) v.getTag();

            int visitedColor = v.getContext().getResources().getColor(R.color.visitedTitle);
            holder.titleView.setTextColor(visitedColor);
            holder.teaserView.setTextColor(visitedColor);
            ((LorsaviaActivity) v.getContext()).openArticles(holder.articleId, true, categories,
                    null);
        }
    }

    /**
     * One instance serves all rows and finds each row's data through the tapped view's tag.
     */
    View.OnClickListener itemClickListener = new ArticleClickListener();

}
