/*
 * Groups the inherited page list into spreads once, in the constructor, and serves every gallery
 * position from that list of groups. getCount adds the two spacer positions. getPagesAt maps
 * position p to group p-1 and returns null for spacers. getView, getPageNumberAt and getPosition
 * all go through getPagesAt.
 */
package com.lorsavia.android.RainBirdCatalog.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.widgets.ImageGallery;
import com.lorsavia.android.RainBirdCatalog.widgets.WSCompoundImageView;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages gallery in landscape: one position per spread, its pages merged side by side into one
 * image. A page's spread lists the pages shown with it; without one, the first page stands alone
 * and the others go in pairs (1, 2-3, 4-5, ...). Positions 0 and N+1 are spacers as in PageAdapter.
 */
public class AltPageAdapter extends PageAdapter {

    private List<List<PageMetadata>> spreads = new ArrayList<List<PageMetadata>>();

    public AltPageAdapter(PagesMetadata data, Context context, LorsaviaService service,
            int statusBarHeight, ImageGallery gallery, int width, int height) {
        super(data, context, service, statusBarHeight, gallery, width, height);
        // With five pages and no spreads, i=0 takes one page, i=1 takes two and i=3 takes two.
        // That gives [p0], [p1,p2], [p3,p4]: three spreads and a count of 5.
        for (int i = 0; i < pages.size();) {
            Integer[] spread = pages.get(i).getSpread();
            int size = spread != null ? spread.length : (i == 0 ? 1 : 2);
            // The minimum stops a group at the last page: with six pages, i=5 gets min(2, 1) = 1.
            // The maximum turns an empty spread array into one page, so i always advances.
            size = Math.max(1, Math.min(size, pages.size() - i));
            // subList returns a view backed by pages, not a copy, so each group reflects the
            // inherited list.
            spreads.add(pages.subList(i, i + size));
            i += size;
        }
    }

    @Override
    public int getCount() {
        return spreads.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        return getPagesAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        List<PageMetadata> spread = getPagesAt(position);
        // Spacer positions get the inherited view for position 0.
        if (spread == null) {
            // a spacer
            return super.getView(0, null, parent);
        }
        ArrayList<String> urls = new ArrayList<String>();
        for (PageMetadata page : spread) {
            urls.add(page.getImage());
        }
        WSCompoundImageView image;
        // The tag set when the layout was built holds its compound image, which is how a recycled
        // view is recognised.
        if (convertView != null && convertView.getTag() instanceof WSCompoundImageView) {
            image = (WSCompoundImageView) convertView.getTag();
            // Avoid loading the images if they are already loaded
            if (urls.equals(image.getImageUrls())) {
                return convertView;
            }
            image.reset();
        } else {
            LinearLayout layout = new LinearLayout(context);
            image = new WSCompoundImageView(context, null, service, false,
                    ImageView.ScaleType.FIT_CENTER, pageWidth, pageHeight);
            // The image reports its loading to the screen only when the screen implements
            // WSImageLoader.
            if (context instanceof WSImageLoader) {
                image.setDelegate((WSImageLoader) context);
            }
            image.setGallery(gallery);
            image.setZoomable(true);
            image.setMinimumWidth(pageWidth);
            image.setMinimumHeight(pageHeight);
            layout.addView(image);
            layout.setTag(image);
            layout.setLayoutParams(new Gallery.LayoutParams(pageWidth, pageHeight));
            convertView = layout;
        }
        image.loadImages(urls);
        return convertView;
    }

    @Override
    public int getPageNumberAt(int position) {
        List<PageMetadata> spread = getPagesAt(position);
        // A spread is numbered by its first page, so [p1,p2] reports p1's number. Spacers give -1.
        return spread == null ? -1 : spread.get(0).getPageNumber();
    }

    /**
     * The position of the spread holding the page; a page past the end gives the last spread.
     */
    @Override
    public int getPosition(int page) {
        // Spreads are searched in order, and a hit in spread i is gallery position i+1.
        for (int i = 0; i < spreads.size(); i++) {
            for (PageMetadata pg : spreads.get(i)) {
                if (pg.getPageNumber() == page) {
                    return i + 1;
                }
            }
        }
        // A page found in no spread gives 1 if it is below 1, else the last spread. For spreads
        // [1], [2,3], [4,5], page 3 gives 2 and page 9 gives 3.
        return page < 1 ? 1 : spreads.size();
    }

    @Override
    public List<PageMetadata> getPagesAt(int position) {
        // Position 0 and any position past the last spread give null, so N+1 and beyond count as
        // spacers.
        return position == 0 || position > spreads.size() ? null : spreads.get(position - 1);
    }
}
