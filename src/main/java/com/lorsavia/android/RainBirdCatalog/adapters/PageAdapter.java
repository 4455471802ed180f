/*
 * Feeds a gallery with one zoomable page image per page, padded by a narrow blank spacer at each
 * end, so adapter position p holds the p-th page. Page containers sit in a weak-reference cache
 * indexed by page, and every fetch flags pages more than two away as recycled so their bitmaps can
 * be released. getView builds the image view once per container and afterwards reloads only when
 * the page's image URL changes.
 */
package com.lorsavia.android.RainBirdCatalog.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.widgets.ImageGallery;
import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * The adapter for the pages gallery. Page #1 is at position #1, etc.
 * <p>
 * Note that the adapter's position 0 and position N+1 are no-op pages (where N is number of pages) that provide
 * padding on either side of the gallery
 */
public class PageAdapter extends BaseAdapter {
    private static final String LOG_TAG = "PageAdapter";

    /**
     * Width in pixels of the blank views at positions 0 and N+1.
     */
    protected static final int SPACER_WIDTH = 10;

    protected List<PageMetadata> pages;

    protected Context context;

    protected LorsaviaService service;

    protected int statusBarHeight;

    protected int pageWidth, pageHeight;

    protected ImageGallery gallery;

    /**
     * Indexed by page, that is position minus one; weak references let containers nobody holds be
     * collected.
     */
    private WeakReference<View>[] viewCache;

    /**
     * Pages within two on either side of the requested one keep their images, and all others are
     * flagged recycled.
     */
    private static final int PRELOAD_BEFORE = 2;

    private static final int PRELOAD_AFTER = 2;

    public PageAdapter(PagesMetadata data, Context context, LorsaviaService service,
            int statusBarHeight, ImageGallery gallery, int width, int height) {
        this.context = context;
        this.service = service;
        this.gallery = gallery;
        pages = data.getPages();
        pageWidth = width;
        pageHeight = height;
        this.statusBarHeight = statusBarHeight;
        // Sized once from the page count; cache indexes assume the page list keeps this length.
        viewCache = new WeakReference[pages.size()];
    }

    @Override
    public int getCount() {
        // Add extra space both at the beginning and end
        return pages == null ? 0 : pages.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Spacer positions and a null page list give null; with 5 pages, positions 1 to 5 map to
        // list indexes 0 to 4.
        return pages == null ? null : (position == 0 || position > pages.size() ? null
                : pages.get(position - 1));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageMetadata data = (PageMetadata) getItem(position);
        if (data == null) {
            // Each spacer is a new plain view, 10 pixels wide and filling the gallery's height.
            convertView = new View(getContext());
            convertView.setLayoutParams(new Gallery.LayoutParams(SPACER_WIDTH,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT));
            return convertView;
        }

        String url = data.getImage();

        PageViewHolder holder = null;
        if (convertView == null) {
            // A fresh request draws from the weak cache, which may return a container already
            // built for this page.
            convertView = obtainPageView(position);
        }
        // A container without a holder is new, so its image view is created, sized to the page and
        // starts loading.
        if (!(convertView.getTag() instanceof PageViewHolder)) {
            holder = new PageViewHolder();
            LinearLayout layout = (LinearLayout) convertView;
            WSImageView image = new WSImageView(context, null, service, false, ImageView.ScaleType.FIT_CENTER,
                    pageWidth, pageHeight);
            // Register the activity as delegate if it is a WSImageLoader
            if (context instanceof WSImageLoader) {
                image.setDelegate((WSImageLoader) context);
            }

            holder.imageView = image;
            image.setGallery(gallery);
            layout.addView(image);
            layout.setTag(holder);
            layout.setLayoutParams(new Gallery.LayoutParams(pageWidth, pageHeight));
            holder.imageView.setZoomable(true);
            // Fix the view dimensions
            image.setMinimumWidth(pageWidth);
            image.setMinimumHeight(pageHeight);

            image.loadImage(url);
        }
        else {
            holder = (PageViewHolder) convertView.getTag();

            // Avoid loading image if it is already loaded
            if (!url.equals(holder.imageView.getImageUrl())) {
                // Clearing the bitmap first keeps the previous page's image from showing while the
                // new URL loads.
                holder.imageView.getImageView().setImageBitmap(null);
                holder.imageView.setImageUrl(url);
                holder.imageView.reset();
                holder.imageView.loadImage(url);
            }
        }

        holder.imageView.setZoomable(true);
        return convertView;
    }

    /**
     * Positions 0 and 1 both map to cache index 0. For example position 6 becomes index 5, indexes
     * 3 to 7 are left alone, every other cached page is flagged recycled, and the container for
     * index 5 is returned, created and cached if it was missing or collected.
     */
    protected View obtainPageView(int position) {
        if (position > 0) {
            position--;
        }
        View view = viewCache[position] == null ? null : viewCache[position].get();

        // Pages outside the preload range are flagged as recycled so their
        // bitmaps are released at the next opportunity
        for (int i = 0; i < viewCache.length; i++) {
            if (i < position - PRELOAD_BEFORE || i > position + PRELOAD_AFTER) {
                if (viewCache[i] != null) {
                    View taggedObj = viewCache[i].get();
                    if (taggedObj != null) {
                        PageViewHolder holder = (PageViewHolder) taggedObj.getTag();
                        if (holder != null && holder.imageView != null) {
                            holder.imageView.setRecycled(true);
                        }
                    }
                }
            }
        }

        if (view == null) {
            view = new LinearLayout(context);
            viewCache[position] = new WeakReference<View>(view);
        }

        return view;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public LorsaviaService getService() {
        return service;
    }

    public void setService(LorsaviaService service) {
        this.service = service;
    }

    static class PageViewHolder {
        WSImageView imageView;
    }

    /**
     * Returns -1 for spacers, otherwise the page number from that page's metadata.
     */
    public int getPageNumberAt(int position) {
        return position == 0 || position > pages.size() ? -1 : pages.get(position - 1)
                .getPageNumber();
    }

    /**
     * Returns the page number unchanged, relying on page p sitting at position p.
     */
    public int getPosition(int page) {
        return page;
    }

    /**
     * A one-page list for a real position, and null for spacers or a missing list.
     */
    public List<PageMetadata> getPagesAt(int position) {
        return pages == null ? null : (position == 0 || position > pages.size() ? null
                : Collections.singletonList(pages.get(position - 1)));
    }

    /**
     * Only prepares the container and runs the recycle sweep, since the image itself loads when
     * getView binds the page; does nothing without a gallery.
     */
    public void prefetchPage(int position) {
        if (gallery != null) {
            obtainPageView(position);
        }
    }

    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Only containers built after the change take the new size.
     */
    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }
}
