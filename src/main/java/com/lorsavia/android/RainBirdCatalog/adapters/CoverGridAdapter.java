package com.lorsavia.android.RainBirdCatalog.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorsavia.android.RainBirdCatalog.activities.LibraryActivity;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.widgets.IssueView;
import com.lorsavia.webreader.util.Point;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The library grid: one IssueView per document of the collection. Each cell is as wide as a
 * column, and as high as the cover's shape gives for that width.
 */
public class CoverGridAdapter extends BaseAdapter {

    private final LibraryActivity context;
    private final LorsaviaService service;
    private final List<DocumentMetadata> documents;
    private final int cellWidth;
    private final int cellHeight;

    public CoverGridAdapter(CollectionMetadata collection, LibraryActivity context, LorsaviaService service,
            int cols, Point coverSize) {
        this.context = context;
        this.service = service;
        List<DocumentMetadata> docs = (collection == null) ? null : collection.getDocuments();
        this.documents = (docs == null) ? new ArrayList<DocumentMetadata>() : docs;

        cellWidth = context.getResources().getDisplayMetrics().widthPixels / cols;
        // Without a known cover size, covers are taken as 3 wide by 4 high.
        if (coverSize != null && coverSize.getX() > 0 && coverSize.getY() > 0) {
            cellHeight = cellWidth * coverSize.getY() / coverSize.getX();
        } else {
            cellHeight = cellWidth * 4 / 3;
        }
    }

    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public DocumentMetadata getItem(int position) {
        return documents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new cell each time, so a redraw (LibraryActivity.refreshGrid) shows the issue's current
     * state: cover, subscribe or sign-in panel, sash.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DocumentMetadata doc = getItem(position);
        return new IssueView(IssueView.resolveState(context, doc), context, doc, service, true, cellWidth,
                cellHeight);
    }
}
