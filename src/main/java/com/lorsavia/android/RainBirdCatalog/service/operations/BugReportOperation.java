/*
 * Sends an app error or developer report to the bug report service as a fire-and-forget HTTP GET.
 * sendReport URL-encodes each field into a map, builds the service URL with it, then starts a new
 * thread. The thread appends the same map as a query string, issues the request, closes the
 * response and shuts the client down. The caller gets an empty BugReportOperation back at once and
 * never sees the response or any failure, which are only logged.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class BugReportOperation {

    private static final String TAG = "BugReportOperation";
    
    private static final String FILE_NAME = "WSBugReport.json";
    
    private static final Class DATA_CLASS = PagesMetadata.class;

    /**
     * Its toString value is sent as bugReportType, for example EXCEPTION or DEV_REPORT.
     */
    static public enum ReportType {
        EXCEPTION,
        DEV_REPORT
    }

    public static BugReportOperation sendReport(Context context, String appName, String appVersion, 
            String osVersion, String shortName, String bugReport, ReportType reportType) {
        BugReportOperation operation = new BugReportOperation();
        final Map<String, String> arguments = new HashMap<String, String>();
        // Each putEncoded call returns the same map, so the nesting fills one map with seven
        // encoded fields, innermost first, with os fixed to Android.
        final String url = JsonServiceOperation.buildUrl(context, FILE_NAME, null, 
                putEncoded(putEncoded(putEncoded(putEncoded(putEncoded(putEncoded(putEncoded(arguments, 
                "appName", appName),
                "appVersion", appVersion),
                "os", "Android"),
                "osVersion", osVersion),
                "bugReportType", reportType.toString()),
                "shortName", shortName),
                "bugReport", bugReport));

        // Send it with an HTTP get
        final HttpClient httpClient = LorsaviaService.createHttpClient();
        // A fresh client is made for each report and shut down in the finally block, so it is
        // never reused.
        Thread t = new Thread() {
    
            @Override
            public void run() {
                try {
                    // buildUrl leaves the arguments out of the URL: they travel as its query
                    StringBuilder query = new StringBuilder();
                    for (Map.Entry<String, String> arg : arguments.entrySet()) {
                        // Values were already encoded by putEncoded, so they are appended as they
                        // are, and HashMap order leaves the parameter order unspecified, for
                        // example ?os=Android&appName=X.
                        query.append(query.length() == 0 ? "?" : "&").append(arg.getKey()).append('=').append(arg.getValue());
                    }
                    HttpGet httpGet = new HttpGet(url + query);
                    HttpResponse response = httpClient.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // The content is closed without being read; only the reported length is
                        // logged, and it is negative when the length is unknown.
                        entity.getContent().close();
                        long contentLength = entity.getContentLength();
                        Log.d(TAG, "Response from exception handler " + contentLength);
                    }
                }
                catch (SocketTimeoutException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
                catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
                finally {
                    // Runs after success or any exception and releases the connections of this
                    // report's client.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };
        // Returns without waiting for the thread, so the report may still be in flight when the
        // caller continues.
        t.start();
        return operation;
    }

    /**
     * Returns the map it was given, which lets sendReport nest the calls.
     */
    static public Map<String, String> putEncoded(Map<String, String> map, String key, String value) {
        map.put(key, Uri.encode(value));
        return map;
    }

}
