/*
 * Robolectric tests that push jobs through a bound LorsaviaService against the local CatalogServer
 * and check reply delivery, image loading and caching, cancellation by tag, job scheduling and
 * encryption of cached replies. setUp binds the service, builds the base URL from the server's
 * port and clears the cached device key. The Listener and Loader classes collect callbacks into
 * lists that tests poll with AppTestSupport.waitFor. GateJob blocks its worker thread on a latch,
 * which lets a test hold the job slots and watch which queued job starts next.
 */
package com.lorsavia.android.RainBirdCatalog.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.auth.EncryptionHelper;
import com.lorsavia.android.RainBirdCatalog.service.operations.CollectionOperation;
import com.lorsavia.android.RainBirdCatalog.service.operations.DocumentOperation;
import com.lorsavia.android.RainBirdCatalog.service.operations.MessagesOperation;
import com.lorsavia.android.RainBirdCatalog.service.remote.AbstractServiceOperation;
import com.lorsavia.android.RainBirdCatalog.service.remote.BitmapMerger;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;
import com.lorsavia.stubs.CatalogServer;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs through LorsaviaService's queues, worker threads and handlers against the catalogue
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private LorsaviaApplication app;
    private CatalogServer server;
    private LorsaviaService service;
    /**
     * Host and port of this test's server; image URLs are built on it.
     */
    private String base;

    /** Replies as the handlers deliver them: onResponseFailed is success, onResponseReceived error. */
    static class Listener implements LorsaviaServiceListener {
        /**
         * Filled from the service's callbacks and polled by waitFor. The id lists record the
         * ServiceJob operation constant passed with each reply.
         */
        final List<WSBase> ok = new ArrayList<WSBase>();
        final List<Integer> okIds = new ArrayList<Integer>();
        final List<WSBase> errors = new ArrayList<WSBase>();
        final List<Integer> errorIds = new ArrayList<Integer>();

        public void onResponseFailed(WSBase response, int id) { ok.add(response); okIds.add(id); }
        public void onResponseReceived(WSBase response, int id) { errors.add(response); errorIds.add(id); }
        public void onServiceConnected() {}
        public void onServiceDisconnected() {}
    }

    /**
     * Records only the URLs; the view argument is ignored.
     */
    static class Loader implements WSImageLoader {
        final List<String> loaded = new ArrayList<String>();
        final List<String> failed = new ArrayList<String>();

        public void onImageLoaded(String url, WSImageView view) { loaded.add(url); }
        public void onImageFailed(String url, WSImageView view) { failed.add(url); }
    }

    /** Holds its worker until released, recording the order jobs start in. */
    static class GateJob extends AbstractServiceOperation {
        final CountDownLatch gate = new CountDownLatch(1);
        final List<String> started;

        GateJob(LorsaviaService service, String name, List<String> started) {
            super(service);
            // The inherited url field carries the job's name, which is what `started` records.
            this.url = name;
            this.started = started;
        }

        public void run() {
            started.add(url);
            try {
                // The 10-second cap keeps a test that fails before releasing the latch from
                // holding a worker indefinitely.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            } finally {
                // Done in finally so the job leaves the service even after a timeout or interrupt,
                // which lets the next queued job start.
                service.removeRequest(this);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer();
        service = AppTestSupport.bindService();
        base = "http://127.0.0.1:" + server.getPort();
        // Cleared on every test so one test's key cannot carry over into the next.
        forgetKey();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The device key lives in a static: a new process starts without it. */
    private static void forgetKey() throws Exception {
        // The field is private and static, so reflection sets it to null for the class as a whole.
        Field key = EncryptionHelper.class.getDeclaredField("cachedKey");
        key.setAccessible(true);
        key.set(null, null);
    }

    @Test
    public void errorReplyReachesTheErrorMethod() {
        Listener listener = new Listener();
        // The path does not exist on the server, so the reply carries the error status checked
        // below.
        service.submitRequest(DocumentOperation.create(app, service, listener, "/rainbird/nosuchissue", null), this);
        // Waits for either list, so a reply in the wrong list is caught by the assertions rather
        // than by a timeout.
        AppTestSupport.waitFor(() -> listener.ok.size() + listener.errors.size() > 0);

        assertEquals(Arrays.asList(ServiceJob.OPERATION_DOCUMENT), listener.errorIds);
        assertTrue(listener.ok.isEmpty());
        assertEquals("com.lorsavia.error", listener.errors.get(0).getStatus());
    }

    @Test
    public void imageJobDecodesShowsAndCachesThenServesFromTheCache() {
        Loader loader = new Loader();
        String url = base + "/rainbird/images/page-1.png";
        WSImageView view = new WSImageView(app);
        view.setService(service);
        view.setDelegate(loader);
        view.loadImage(url);
        AppTestSupport.waitFor(() -> loader.loaded.size() + loader.failed.size() > 0);

        assertEquals(Arrays.asList(url), loader.loaded);
        assertTrue(view.isImageLoaded());
        // Child 1 is shown once the bitmap is in; the failed view below stays at child 0.
        assertEquals(1, view.getDisplayedChild());
        assertTrue(view.bitmapWidth > 0 && view.bitmapHeight > 0);
        // A successful load also leaves a file at the path BitmapMerger derives from the URL,
        // which the offline load then reads.
        assertTrue(new File(BitmapMerger.getCachePath(url)).exists());

        // offline the image still comes, from the cache file; an uncached one fails
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        WSImageView again = new WSImageView(app);
        again.setService(service);
        again.setDelegate(loader);
        again.loadImage(url);
        WSImageView missing = new WSImageView(app);
        missing.setService(service);
        missing.setDelegate(loader);
        missing.loadImage(base + "/rainbird/images/page-2.png");
        // Three callbacks in all: the first load plus the cached and uncached loads.
        AppTestSupport.waitFor(() -> loader.loaded.size() + loader.failed.size() == 3);

        assertEquals(Arrays.asList(url, url), loader.loaded);
        assertTrue(again.isImageLoaded());
        assertEquals(Arrays.asList(base + "/rainbird/images/page-2.png"), loader.failed);
        assertEquals(0, missing.getDisplayedChild());

        // two narrow pages joined as a spread keep all their width
        Bitmap page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Two 400-pixel pages give an 800-pixel sum, and the joined bitmap must be at least that
        // wide.
        assertTrue(BitmapMerger.joinBitmaps(page, page, 500, 600).getWidth() >= 800);
    }

    @Test
    public void cancelByRequesterDropsItsQueuedAndRunningJobsOnly() {
        Listener cancelled = new Listener();
        Listener kept = new Listener();
        Object screen = new Object();
        Object other = new Object();
        List<MessagesOperation> jobs = new ArrayList<MessagesOperation>();
        for (int i = 0; i < 4; i++) {
            jobs.add(MessagesOperation.create(app, service, cancelled));
        }
        // The server keeps WSMessages replies pending until release, so jobs stay running while
        // the cancel happens.
        server.hold("WSMessages.json");
        for (MessagesOperation job : jobs) {
            service.submitRequest(job, screen);
        }
        // Two requests arrive and the other two jobs stay queued, since two jobs of a kind run at
        // once.
        AppTestSupport.waitFor(() -> server.requests("WSMessages.json").size() == 2);
        // All four jobs share the `screen` tag, so the two running ones and the two queued ones
        // are all cancelled.
        service.cancelRequestsByTag(screen);
        // each starts as one of the screen's two running jobs ends
        service.submitRequest(CollectionOperation.create(app, service, kept), other);
        service.submitRequest(CollectionOperation.create(app, service, kept), other);
        server.release("WSMessages.json");
        AppTestSupport.waitFor(() -> kept.ok.size() == 2);

        // Even the two jobs that were running deliver nothing after their replies are released.
        assertTrue(cancelled.ok.isEmpty() && cancelled.errors.isEmpty());
        // the two queued ones were never sent
        assertEquals(2, server.requests("WSMessages.json").size());

        // image jobs too: the two running ones deliver nothing, the waiting one is never sent
        Loader images = new Loader();
        Context screenContext = new ContextWrapper(app);
        server.hold("page-1.png");
        for (String issue : new String[] { "a", "b", "c", "kept" }) {
            // The view's context acts as the tag: views built on screenContext are cancelled with
            // it, and the one built on the application context is not.
            WSImageView view = new WSImageView(issue.equals("kept") ? app : screenContext);
            view.setService(service);
            view.setDelegate(images);
            view.loadImage(base + "/rainbird/" + issue + "/page-1.png");
        }
        AppTestSupport.waitFor(() -> server.requests("page-1.png").size() == 2);
        service.cancelRequestsByTag(screenContext);
        server.release("page-1.png");
        AppTestSupport.waitFor(() -> images.loaded.size() + images.failed.size() > 0);
        assertEquals(Arrays.asList(base + "/rainbird/kept/page-1.png"), images.loaded);
        // Three requests: the two held ones plus the kept view's, which is sent once a slot frees
        // up.
        assertEquals(3, server.requests("page-1.png").size());
    }

    @Test
    public void twoJobsOfAKindRunAtOnceAndPriorityJobsGoFirst() throws Exception {
        List<String> started = Collections.synchronizedList(new ArrayList<String>());
        GateJob a = new GateJob(service, "a", started);
        GateJob b = new GateJob(service, "b", started);
        GateJob c = new GateJob(service, "c", started);
        GateJob d = new GateJob(service, "d", started);
        GateJob p = new GateJob(service, "p", started);
        service.submitRequest(a, this);
        service.submitRequest(b, this);
        service.submitRequest(c, this);
        service.submitRequest(d, this);
        // Submitted last but through the priority path, so it goes ahead of c and d.
        service.submitPriorityRequest(p, this);
        try {
            AppTestSupport.waitFor(() -> started.size() == 2);
            // the JSON queue is apart: a web-service job still runs while both slots are held
            Listener listener = new Listener();
            service.submitRequest(MessagesOperation.create(app, service, listener), this);
            AppTestSupport.waitFor(() -> listener.ok.size() == 1);
            // Compared as sets because the two workers can start a and b in either order.
            assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(started));

            // Each release frees one slot, so the order is a and b, then p, then c, then d.
            a.gate.countDown();
            AppTestSupport.waitFor(() -> started.size() == 3);
            assertEquals("p", started.get(2));
            b.gate.countDown();
            AppTestSupport.waitFor(() -> started.size() == 4);
            assertEquals("c", started.get(3));
            p.gate.countDown();
            AppTestSupport.waitFor(() -> started.size() == 5);
            assertEquals("d", started.get(4));
        } finally {
            // Releasing every latch, whatever the outcome, keeps blocked workers from lasting past
            // the test.
            for (GateJob job : Arrays.asList(a, b, c, d, p)) {
                job.gate.countDown();
            }
        }
    }

    @Test
    public void encryptedCachedReplyWrittenBeforeARestartReadsBackOfflineAfterIt() throws Exception {
        Listener before = new Listener();
        service.submitRequest(DocumentOperation.create(app, service, before, "/rainbird/winter2026", null), this);
        AppTestSupport.waitFor(() -> before.ok.size() + before.errors.size() > 0);
        assertEquals(Arrays.asList(ServiceJob.OPERATION_DOCUMENT), before.okIds);
        // One document reply gives exactly one file in the wscache directory.
        File[] cached = new File(app.getFilesDir(), "wscache").listFiles();
        assertEquals(1, cached.length);
        // ISO-8859-1 maps each byte to one char, so the title's absence shows that the file does
        // not hold the reply as plain text.
        assertFalse(new String(Files.readAllBytes(cached[0].toPath()), "ISO-8859-1").contains("Winter 2026"));

        // restart: the process forgets the key, salt and device id; the start loads them again
        forgetKey();
        app.setSaltKey(null);
        app.setPhoneDeviceId(null);
        app.onCreate();
        // offline
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Listener after = new Listener();
        service.submitRequest(DocumentOperation.create(app, service, after, "/rainbird/winter2026", null), this);
        AppTestSupport.waitFor(() -> after.ok.size() + after.errors.size() > 0);
        assertEquals(Arrays.asList(ServiceJob.OPERATION_DOCUMENT), after.okIds);
        assertEquals("Winter 2026", ((DocumentDetails) after.ok.get(0)).getShortTitle());

        // a reply cached as plain text reads back too
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        EncryptionHelper.decryptStream(new FileInputStream(cached[0]), json, new EncryptionHelper().getDecryptCipher());
        Files.write(cached[0].toPath(), json.toByteArray());
        Listener plain = new Listener();
        service.submitRequest(DocumentOperation.create(app, service, plain, "/rainbird/winter2026", null), this);
        AppTestSupport.waitFor(() -> plain.ok.size() + plain.errors.size() > 0);
        assertEquals(Arrays.asList(ServiceJob.OPERATION_DOCUMENT), plain.okIds);
    }

    @Test
    public void encryptedStringDecryptsToItselfAndHashesCoverEveryByte() {
        EncryptionHelper helper = new EncryptionHelper();
        assertEquals("abc", helper.decryptString(helper.encryptString("abc")));
        // The expected digest is fixed and the input includes a non-ASCII character, so any change
        // in how the string becomes bytes fails the check.
        assertEquals("f424452a9673918c6f09b0cdd35b20be8e6ae7d7", EncryptionHelper.sha1Hex("caf\u00e9"));
    }
}
