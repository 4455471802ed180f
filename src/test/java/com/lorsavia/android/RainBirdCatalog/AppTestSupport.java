package com.lorsavia.android.RainBirdCatalog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TabHost;

import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaTabActivity;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.stubs.CatalogServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/**
 * What the Android host does for the app under Robolectric, and no more: the catalogue stand-in,
 * the service binding, the launcher, the tab's activity, the activities the app starts.
 */
public final class AppTestSupport {

    private static CatalogServer server;

    private AppTestSupport() {}

    /**
     * Starts the catalogue stand-in on the port of R.string.serviceDomain (a leftover one is
     * stopped first).
     */
    public static CatalogServer startServer() {
        if (server != null) {
            server.stop();
        }
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.serviceDomain)).getPort();
        // another build on this machine may hold the port for a while: wait for it (60 s at most)
        long end = System.nanoTime() + 60_000_000_000L;
        while (true) {
            try {
                server = CatalogServer.start(port);
                return server;
            } catch (IllegalStateException busy) {
                if (System.nanoTime() > end) {
                    throw busy;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw busy;
                }
            }
        }
    }

    /** Registers LorsaviaService's LocalBinder, so bindService hands the screens a live service. */
    public static LorsaviaService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LorsaviaService.class);
        LorsaviaService service = Robolectric.buildService(LorsaviaService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorsaviaService.class), binder);
        return service;
    }

    /**
     * Starts the app from its launcher intent, binds the service, starts the current tab's
     * activity (the Library: tabActivity.getCurrentActivity()) and waits until its grid is filled.
     */
    public static LorsaviaTabActivity launch() {
        bindService();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LorsaviaTabActivity tabs = startActivity(launcher);
        final Activity current = startCurrentTab(tabs);
        waitFor(() -> {
            GridView grid = (GridView) current.findViewById(R.id.library_root_layout);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                    && grid.getChildCount() > 0;
        });
        return tabs;
    }

    /**
     * The host's part of a TabActivity: builds the activity of the current tab's Intent and makes
     * it the group's current activity (tabs.getCurrentActivity()).
     */
    public static Activity startCurrentTab(LorsaviaTabActivity tabs) {
        TabHost host = tabs.getTabHost();
        ShadowTabHost shadowHost = shadowOf(host);
        Intent intent = shadowOf(shadowHost.getCurrentTabSpec()).getContentAsIntent();
        Activity current = startActivity(intent);
        shadowOf(tabs).setCurrentActivity(current);
        return current;
    }

    /** Builds, starts and resumes the activity the Intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            throw new AssertionError("no activity of this app in " + intent);
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName(),
                    true, AppTestSupport.class.getClassLoader());
            T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no class for " + intent, e);
        }
    }

    /** Waits (10 s at most) for `from` to start an activity, then builds and resumes it. */
    public static <T extends Activity> T nextStartedActivity(Activity from) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return startActivity(started[0]);
    }

    /** Runs the main looper (the clock advancing as it goes) until cond holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out after 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
