/*
 * Binds an activity to LorsaviaService through the application context and holds the result. The
 * package-private fields are written by LorsaviaServiceConnection when the system reports the
 * connection, so service stays null and isBound false until that callback has run. The listener is
 * taken either from the constructor or from the activity itself.
 */
package com.lorsavia.android.RainBirdCatalog.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class LorsaviaServiceConnector {
    Activity activity;
    LorsaviaServiceListener callback;    
    boolean bound = false;
    LorsaviaService service;
    /**
     * Created with this connector so that its callbacks fill in service and bound here.
     */
    ServiceConnection connection = new LorsaviaServiceConnection(this);
    
    
    /**
     * callback is set only when the activity implements LorsaviaServiceListener; otherwise it
     * stays null.
     */
    public LorsaviaServiceConnector(Activity activity) {
        this.activity = activity;
        if (activity instanceof LorsaviaServiceListener) {
            this.callback = (LorsaviaServiceListener) activity;
        }
    }
    
    /**
     * The given listener is used even when it is null or when the activity itself implements the
     * listener interface.
     */
    public LorsaviaServiceConnector(Activity activity, LorsaviaServiceListener callback) {
        this.activity = activity;
        this.callback = callback;
    }
    
    /**
     * Binding is requested from a new thread and returns at once; the service arrives later
     * through the connection, so callers must wait for onServiceConnected before using getService.
     */
    public void bind() {
        new Thread() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();
                context.bindService(
                        new Intent(activity, LorsaviaService.class), 
                        connection, 
                        Context.BIND_AUTO_CREATE);
            }
        }.start();
    }
    
    /**
     * Uses the application context, matching the one bind() used, and does nothing if the
     * connection never reported a service.
     */
    public void unbind() {
        if (bound) {
            activity.getApplicationContext().unbindService(connection);
            bound = false;
        }
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public LorsaviaService getService() {
        return service;
    }

    public void setService(LorsaviaService service) {
        this.service = service;
    }
}
