/*
 * Receives the bind result for a LorsaviaServiceConnector and writes the service into it. It also
 * passes the service to a LorsaviaActivity host and notifies the connector's listener on connect
 * and disconnect.
 */
package com.lorsavia.android.RainBirdCatalog.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;

class LorsaviaServiceConnection implements ServiceConnection {
    final LorsaviaServiceConnector connector;
    
    LorsaviaServiceConnection(LorsaviaServiceConnector connector) {
        this.connector = connector;
    }
        
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // We've bound to LorsaviaService, cast the IBinder and get the LorsaviaService instance
        LorsaviaService.LocalBinder binder = (LorsaviaService.LocalBinder) service;
        // The cast above works only for an in-process bind to LorsaviaService, which is what the
        // connector's bind() requests.
        connector.service = binder.getService();
        if (connector.service != null) {
            // bound becomes true only for a non-null service, so unbind() does nothing when no
            // service was obtained.
            connector.bound = true;
        }
        
        if (connector.activity instanceof LorsaviaActivity) {
            ((LorsaviaActivity)connector.activity).setService(connector.service);
        }
        
        // The listener is told only after the service has been stored in the connector and in the
        // activity, so it can use either one at once.
        if (connector.callback != null) {
            connector.callback.onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // bound keeps its value here, so a later unbind() still unbinds the connection.
        connector.service = null;
        if (connector.activity instanceof LorsaviaActivity) {
            ((LorsaviaActivity)connector.activity).setService(null);
        }
        if (connector.callback != null) {
            connector.callback.onServiceDisconnected();
        }
    }
}
