package com.lorsavia.android.RainBirdCatalog.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.lorsavia.android.RainBirdCatalog.adapters.LinksAdapter;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Lists the web and mail links of the pages the replica handed over (LorsaviaApplication.getPages).
 * A tap on a row opens its link.
 */
public class ActivesActivity extends LorsaviaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setAdapter(new LinksAdapter(this));
        setContentView(listView);
    }

    @Override
    public void onResponseReceived(WSBase response, int operation) {
    }

    @Override
    public void onResponseFailed(WSBase response, int operation) {
    }
}
