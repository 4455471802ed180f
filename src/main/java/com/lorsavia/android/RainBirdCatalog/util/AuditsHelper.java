package com.lorsavia.android.RainBirdCatalog.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.adapters.AuditsDatabaseAdapter;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.operations.AuditOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stores document audits in a local database and queues them on the service for upload.
 */
public class AuditsHelper implements LorsaviaServiceListener {

	private static final String TAG = "AuditsHelper";

	private Context context;
	private LorsaviaService service;

	private AuditsDatabaseAdapter auditDatabase;

	/**
	 * Each helper opens its own database adapter; call release() to close it.
	 */
	public AuditsHelper(Context ctx, LorsaviaService service) {
		this.service = service;
		this.context = ctx;
		this.auditDatabase = new AuditsDatabaseAdapter(ctx);
		this.auditDatabase.cleanupData();
		// The screens build a helper once the service is reached: audits stored offline go now.
		if (service != null) uploadOfflineAudits();
	}

	// Offline audits are only stored; online audits are stored and queued on the service.
	// db offlineValue indicates to delete record after uploading
	public void sendAudit(DocumentMetadata doc, boolean offlineValue) {
		Log.d(TAG, "sendAudit isOffline: " + offlineValue);
		logCursorData(this.auditDatabase.queryAll());
		// A recent audit for the same doc and mode ends the call, so nothing is stored or queued
		// twice.
		if (this.auditDatabase.hasRecentDocumentAudits(doc.getUrl(), offlineValue)) {
			Log.d(TAG, "Already called for doc " + doc.getUrl());
			return;
		} else if (offlineValue) {
			// save off audit, the returned RowId is not needed here
			this.auditDatabase.insertAudit(doc.getUrl(), currentTimestamp(), offlineValue);
		} else {
			long auditRowId = this.auditDatabase.lookupRowId(doc.getUrl(), offlineValue);
			// A negative row id means no row exists yet. The row id goes to the operation so
			// updateOrDeleteAudit can find the row later.
			if (auditRowId < 0) {
				// save off new audit
				auditRowId = this.auditDatabase.insertAudit(doc.getUrl(), currentTimestamp(), offlineValue);
			}
			AuditOperation op = AuditOperation.create(
					this.context, this.service, doc.getUrl(), currentTimestamp(), 
					null, this, auditRowId);

			// With no service the audit stays in the database but is not queued.
			if (this.service != null) {
				Log.d(TAG, "adding audit operation to queue");
				this.service.submitRequest(op, this);
			} else {
				Log.w(TAG, "service is null: cannot add audit operation");
			}
		}
	}

	// Based on passed value we will either update the sync'd audit access time
	// or delete the stale offline data audit
	public void updateOrDeleteAudit(long rowId) {
		Log.d(TAG, "updateOrDeleteAudit " + rowId);
		// if this is an offline record, then we should remove the audit object
		// from the db
		if (this.auditDatabase.isOfflineRecord(rowId)) {
			Log.d(TAG, "deleting offline record");
			this.auditDatabase.deleteAudit(rowId);
		} else { // just update the access time
			Log.d(TAG, "updating time stamp");
			this.auditDatabase.updateAccessTime(rowId, currentTimestamp());
		}
	}

	/**
	 * A new formatter is made on each call because SimpleDateFormat instances are not thread-safe.
	 * The result is 24-hour local time with no milliseconds.
	 */
	public String currentTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return sdf.format(date);
	}

	/**
	 * Reading starts at the cursor's current position. The cursor is always closed afterwards, so
	 * callers must not reuse it.
	 */
	public void logCursorData(Cursor c) {
		if (c != null && !c.isClosed()) {

			try {
				while (!c.isAfterLast()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < AuditsDatabaseAdapter.COLUMNS.length; i++) {
						String columnTitle = AuditsDatabaseAdapter.COLUMNS[i];
						sb.append(" [" + columnTitle + "] "
								+ c.getString(c.getColumnIndex(columnTitle)));
					}

					Log.d(TAG, "CursorData: " + sb.toString());
					c.moveToNext();
				}

			} finally {
				if (c != null) {
					c.close();
				}
			}

		}
	}

	/**
	 * Unlike sendAudit, this needs a non-null service. Each row is queued ahead of other requests
	 * with its stored access time.
	 */
	public void uploadOfflineAudits() {
		Log.d(TAG, "uploadOfflineAudits");
		Cursor c = null;

		try {
			c = this.auditDatabase.queryOfflineAudits();
			if (c.isClosed()) {
				return;
			}

			int docIndex = c
					.getColumnIndex(AuditsDatabaseAdapter.DOC_COLUMN);
			int accessTimeIndex = c
					.getColumnIndex(AuditsDatabaseAdapter.ACCESS_TIME_COLUMN);
			int rowIdIndex = c.getColumnIndex(BaseColumns._ID);

			Log.d(TAG, " Looping over audits found in db");
			while (!c.isAfterLast()) {
				String accessTime = c.getString(accessTimeIndex);
				String doc = c.getString(docIndex);
				long auditRowId = c.getLong(rowIdIndex);

				AuditOperation op = AuditOperation.create(this.context,
						this.service, doc, accessTime, null, this, auditRowId);
				Log.d(TAG, "adding audit operation to front of queue");
				this.service.submitPriorityRequest(op, this);

				c.moveToNext();
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public void onServiceConnected() {
	}

	@Override
	public void onServiceDisconnected() {
	}

	@Override
	public void onResponseReceived(WSBase response, int operation) {
	}

	@Override
	public void onResponseFailed(WSBase response, int operation) {
	}

	public void release() {
		if (this.auditDatabase != null) {
			this.auditDatabase.close();
		}
	}

}
