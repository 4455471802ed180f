/*
 * Drives the app under Robolectric against a catalog server started for each test, then checks
 * what reaches that server and the audits table. setUp empties the audits table and starts the
 * server, and tearDown stops it. auditRows reads the table back as one text line per row, so tests
 * can compare rows as text. Two tests open the first issue through openFreeIssue, then watch the
 * recorded WSAudit requests and the table. Two others call the bug-report and search operations
 * directly and inspect the recorded arguments and the reply.
 */
package com.lorsavia.android.RainBirdCatalog.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Build;
import android.widget.GridView;

import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.LibraryActivity;
import com.lorsavia.android.RainBirdCatalog.adapters.AuditsDatabaseAdapter;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.operations.BugReportOperation;
import com.lorsavia.android.RainBirdCatalog.service.operations.SearchOperation;
import com.lorsavia.android.RainBirdCatalog.widgets.IssueView;
import com.lorsavia.stubs.CatalogServer;
import com.lorsavia.webreader.view.data.response.SearchMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Audits of issue views (op 10), and the public calls with no caller: bug report and search. */
@RunWith(RobolectricTestRunner.class)
public class AuditsAndReportsTest {
    private CatalogServer server;
    private LorsaviaApplication app;

    @Before
    public void setUp() {
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer();
        // audits.db outlives a test (its helper is made once per process): start from no rows
        AuditsDatabaseAdapter audits = new AuditsDatabaseAdapter(app);
        // The loop never calls moveToFirst, so it relies on queryAll leaving the cursor on its
        // first row. On an empty table isAfterLast is true at once and nothing is deleted. Column
        // 0 is used as the row id.
        Cursor c = audits.queryAll();
        for (; !c.isAfterLast(); c.moveToNext()) {
            audits.deleteAudit(c.getLong(0));
        }
        c.close();
    }

    @After
    public void tearDown() {
        // setUp starts a new server for every test, so each one is stopped here even when the test
        // fails.
        server.stop();
    }

    /** audits.db rows as "doc offline accessTime". */
    private List<String> auditRows() {
        List<String> rows = new ArrayList<String>();
        // Columns 1 to 3 are joined with single spaces. A row with document /a, offline flag 1 and
        // time t therefore reads "/a 1 t", and the tests compare against that text.
        Cursor c = new AuditsDatabaseAdapter(app).queryAll();
        for (; !c.isAfterLast(); c.moveToNext()) {
            rows.add(c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        c.close();
        return rows;
    }

    /** Launches the app and opens the free issue (the first cover) in the reader. */
    private void openFreeIssue() {
        LibraryActivity library = (LibraryActivity) AppTestSupport.launch().getCurrentActivity();
        GridView grid = (GridView) library.findViewById(R.id.library_root_layout);
        ((IssueView) grid.getChildAt(0)).getImageView().performClick();
        AppTestSupport.nextStartedActivity(library);
    }

    @Test
    public void issueViewStoresAnAuditSendsItAndTheReplyUpdatesTheRow() {
        openFreeIssue();
        // This log line signals that the server's reply has been written to the stored row, so the
        // request and row checks below run only after it.
        AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("AuditsDatabaseAdapter").stream()
                .anyMatch(log -> "Update rows: 1".equals(log.msg)));

        List<Map<String, String>> sent = server.requests("WSAudit.json");
        assertEquals(1, sent.size());
        assertEquals("/rainbird/winter2026/WSAudit.json", sent.get(0).get("_path"));
        assertEquals(AuthenticationHelper.getDeviceId(), sent.get(0).get("phoneId"));
        List<String> rows = auditRows();
        assertEquals(1, rows.size());
        // The row must carry offline flag 0. The access time after it varies, so only the prefix
        // is compared.
        assertTrue(rows.get(0), rows.get(0).startsWith("/rainbird/winter2026 0 "));
    }

    @Test
    public void auditStoredOfflineIsSentWhenTheServiceIsReachedAndItsRowGoes() {
        // The flag true is stored as 1, as the next line checks.
        new AuditsDatabaseAdapter(app).insertAudit("/rainbird/spring2026", "2026-12-01 09:30:00", true);
        assertEquals(List.of("/rainbird/spring2026 1 2026-12-01 09:30:00"), auditRows());

        openFreeIssue();
        // The row leaving the table signals that the stored audit was sent. The request check then
        // matches both its path and its stored time.
        AppTestSupport.waitFor(() -> auditRows().stream().noneMatch(row -> row.contains("spring2026")));
        assertTrue(server.requests("WSAudit.json").stream()
                .anyMatch(args -> "/rainbird/spring2026/WSAudit.json".equals(args.get("_path"))
                        && "2026-12-01 09:30:00".equals(args.get("accessedTime"))));
    }

    @Test
    public void bugReportReachesTheServiceWithItsArguments() {
        BugReportOperation.sendReport(app, "RainBird", "1.0", Build.VERSION.RELEASE, "Rain Bird",
                "java.lang.IllegalStateException: no pages\n\tat ReplicaActivity.showPages", BugReportOperation.ReportType.EXCEPTION);
        AppTestSupport.waitFor(() -> server.requests("WSBugReport.json").size() == 1);
        Map<String, String> args = server.requests("WSBugReport.json").get(0);
        assertEquals("java.lang.IllegalStateException: no pages\n\tat ReplicaActivity.showPages", args.get("bugReport"));
        assertEquals("EXCEPTION", args.get("bugReportType"));
        assertEquals("Rain Bird", args.get("shortName"));
        // os is not among the arguments given to sendReport, yet it must reach the server as
        // "Android".
        assertEquals("Android", args.get("os"));
    }

    @Test
    public void searchReachesTheServiceAndBringsItsReplyBack() {
        LorsaviaService service = AppTestSupport.bindService();
        // A one-element array lets the anonymous listener hand the reply back to the test.
        final WSBase[] reply = new WSBase[1];
        LorsaviaServiceListener listener = new LorsaviaServiceListener() {
            public void onResponseReceived(WSBase response, int id) {
            }
            public void onResponseFailed(WSBase response, int id) {
                // Only an onResponseFailed call with id 6 stores the reply. Any other id writes
                // null, so the wait goes on.
                reply[0] = id == 6 ? response : null;
            }
            public void onServiceDisconnected() {
            }
            public void onServiceConnected() {
            }
        };
        service.submitRequest(SearchOperation.create(app, service, listener, null, "Rotor"), this);
        AppTestSupport.waitFor(() -> reply[0] != null);
        assertTrue(reply[0] instanceof SearchMetadata);
        assertEquals("success", reply[0].getStatus());
        assertEquals("Rotor", server.requests("WSSearch.json").get(0).get("searchQuery"));
        // The message must be a positive count followed by " hits": "12 hits" passes, while "0
        // hits" or "012 hits" fail.
        assertTrue(reply[0].getMessage(), reply[0].getMessage().matches("[1-9]\\d* hits"));
    }
}
