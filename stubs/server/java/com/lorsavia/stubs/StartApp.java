package com.lorsavia.stubs;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaTabActivity;
import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: starts the catalogue stand-in, runs the app under Robolectric from its
 * launcher (the host's part only: the service binding and the current tab's activity), waits for
 * the library and prints what the screen shows. Not a test (surefire's default includes skip it):
 *
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        CatalogServer server = AppTestSupport.startServer();
        try {
            LorsaviaTabActivity tabs = AppTestSupport.launch();
            Activity library = tabs.getCurrentActivity();
            // one more pass so the covers that arrive late are drawn
            AppTestSupport.waitFor(() -> true);
            System.out.println(describe(tabs, library));
        } finally {
            server.stop();
        }
    }

    private static String describe(LorsaviaTabActivity tabs, Activity library) {
        StringBuilder out = new StringBuilder("\n=== RainBird Catalog ===\n");
        TabHost host = tabs.getTabHost();
        out.append("Tab: ").append(shadowOf(shadowOf(host).getCurrentTabSpec()).getIndicatorLabel())
                .append(" (").append(library.getClass().getSimpleName()).append(")\n");
        GridView grid = (GridView) library.findViewById(R.id.library_root_layout);
        out.append("Library: ").append(grid.getAdapter().getCount()).append(" issues\n");
        // the cells on the screen
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.append("  [").append(grid.getFirstVisiblePosition() + i + 1).append("] ")
                    .append(describeCell(grid.getChildAt(i))).append('\n');
        }
        if (grid.getChildCount() < grid.getAdapter().getCount()) {
            out.append("  (").append(grid.getAdapter().getCount() - grid.getChildCount()).append(" more below)\n");
        }
        View ad = tabs.getAdvertisementView();
        out.append("Ad banner: ").append(ad != null && ad.getVisibility() == View.VISIBLE ? "shown" : "hidden").append('\n');
        return out.toString();
    }

    private static String describeCell(View cell) {
        TextView title = (TextView) cell.findViewById(R.id.short_title);
        if (title != null) {
            ImageView sash = (ImageView) cell.findViewById(R.id.sash);
            String sashText = "none";
            if (sash != null && sash.getVisibility() == View.VISIBLE && sash.getDrawable() != null) {
                int res = shadowOf(sash.getDrawable()).getCreatedFromResId();
                sashText = res == R.drawable.sash_downloaded ? "downloaded"
                        : res == R.drawable.sash_purchased ? "purchased" : "shown";
            }
            WSImageView image = (WSImageView) cell.findViewById(R.id.issue_view_image);
            return "cover \"" + title.getText() + "\" (image " + (image.isImageLoaded() ? "loaded" : "not loaded")
                    + "), sash: " + sashText;
        }
        StringBuilder panel = new StringBuilder("panel:");
        for (int id : new int[] { R.id.subscribe_text, R.id.subscribe_button, R.id.sign_in_text, R.id.sign_in_button }) {
            TextView v = (TextView) cell.findViewById(id);
            if (v != null) {
                panel.append(" \"").append(v.getText()).append('"');
            }
        }
        return panel.toString();
    }
}
