package com.lorsavia.android.RainBirdCatalog.adapters;

import android.content.Context;

/**
 * The visited and saved articles database as each screen holds it (LorsaviaActivity.getAdapter).
 */
public class CatalogAdapter extends VisitedDatabaseAdapter {

    public CatalogAdapter(Context ctx) {
        super(ctx);
    }
}
