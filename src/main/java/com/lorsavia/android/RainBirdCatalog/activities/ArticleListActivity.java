/*
 * Shows the saved articles from the visited database in a two-line list and opens the tapped one.
 * Every onResume fetches a new cursor and closes the replaced one, and onDestroy detaches and
 * closes the last cursor. A tap copies every row's article and document ids, so the article screen
 * gets the whole saved list in display order.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.adapters.VisitedDatabaseAdapter;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * The bookmarks: lists the saved articles; a tap opens the article with the saved ones as its
 * list.
 */
public class ArticleListActivity extends LorsaviaActivity {
	private static final String TAG = "ArticleListActivity";

	private ListView listView;
	private SimpleCursorAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_list);

		listView = (ListView) findViewById(R.id.article_list_view);
		// The adapter starts with no cursor, and flag 0 registers no content observer. The list
		// changes only when onResume swaps in a new query.
		listAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] { VisitedDatabaseAdapter.TITLE_COLUMN, VisitedDatabaseAdapter.DOC_SHORT_TITLE_COLUMN },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openSavedArticle(position);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// articles saved meanwhile show up when the list comes back
		try {
			getAdapter().open();
			// swapCursor hands back the previous cursor instead of closing it, so it is closed
			// here.
			Cursor old = listAdapter.swapCursor(getAdapter().querySavedArticles());
			if (old != null) {
				old.close();
			}
		} catch (SQLException e) {
			Log.d(TAG, "Failed in opening visited.db");
		}
	}

	@Override
	protected void onDestroy() {
		Cursor old = listAdapter.swapCursor(null);
		if (old != null) {
			old.close();
		}
		super.onDestroy();
	}

	private void openSavedArticle(int position) {
		Cursor c = listAdapter.getCursor();
		String[] articleIds = new String[c.getCount()];
		int[] documentIds = new int[c.getCount()];
		int articleColumn = c.getColumnIndex(VisitedDatabaseAdapter.ARTICLE_ID_COLUMN);
		int documentColumn = c.getColumnIndex(VisitedDatabaseAdapter.DOCUMENT_ID_COLUMN);
		// moveToPosition fails past the last row, which ends the loop. With three rows, both
		// arrays are filled at 0 to 2.
		for (int i = 0; c.moveToPosition(i); i++) {
			articleIds[i] = c.getString(articleColumn);
			documentIds[i] = c.getInt(documentColumn);
		}
		// Tapping the second of three rows opens articleIds[1] with all three ids, not in feed
		// mode.
		openArticles(articleIds[position], false, articleIds, documentIds);
	}

	@Override
	public void onResponseReceived(WSBase response, int id) {
	}

	@Override
	public void onResponseFailed(WSBase response, int id) {
	}
}
