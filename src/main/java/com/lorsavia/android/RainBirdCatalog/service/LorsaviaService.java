/*
 * Bound service that runs network jobs on their own worker threads and limits how many run at
 * once. Plain ServiceJobs and JsonServiceOperations each have an active list and a pending list,
 * guarded by requestLock and connectionLock respectively. A submit starts the job when fewer than
 * two of its kind are active and otherwise queues it. The priority variants queue it at the head.
 * When a job is removed, the oldest pending job of that kind starts. Every started job receives
 * the shared static HttpClient. Jobs can be cancelled by requester tag or, for cacheable
 * BitmapMergers, by name.
 */
package com.lorsavia.android.RainBirdCatalog.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorsavia.android.RainBirdCatalog.service.remote.BitmapMerger;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;

import java.util.LinkedList;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LorsaviaService extends Service {
    private static final String TAG = "LorsaviaService";
    /**
     * Caps on concurrent jobs per kind: a third plain job submitted while two run waits in
     * pendingRequests until removeRequest frees a slot.
     */
    private static final int MAX_ACTIVE_REQUESTS = 2;
    private static final int MAX_ACTIVE_CONNECTIONS = 2;
    /**
     * Created when the class loads and shared by every job started later, in this and any other
     * instance of the service.
     */
    private static DefaultHttpClient httpClient = createHttpClient();
    private LinkedList<ServiceJob> activeRequests;
    private LinkedList<ServiceJob> pendingRequests;
    private LinkedList<JsonServiceOperation> activeConnectionRequests;
    private LinkedList<JsonServiceOperation> pendingConnectionRequests;
    /**
     * Two separate locks, so plain jobs and connection jobs can be queued and started without
     * waiting on each other.
     */
    private final Object requestLock = new Object();
    private final Object connectionLock = new Object();
    private final IBinder binder = new LocalBinder();

    /**
     * Builds a client with http on port 80 and https on port 443, backed by a thread-safe
     * connection manager so that several worker threads can use it at once.
     */
    public static DefaultHttpClient createHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        SchemeRegistry supportedSchemes = new SchemeRegistry();

        supportedSchemes.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        supportedSchemes.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));

        // configure http client
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        // Connect attempts give up after 3 seconds, and reads block for up to 60 seconds (set
        // above), both in milliseconds.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);

        // larger socket buffer for one specific device model
        if (Build.MODEL.equalsIgnoreCase("ARD6400L")
                && Build.PRODUCT.equalsIgnoreCase("htc_mecha")) {
            // On one device model, matched by both Build.MODEL and Build.PRODUCT, the socket
            // buffer is set to 8192 bytes; other devices keep the library default.
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        }

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams,
                supportedSchemes);
        return new DefaultHttpClient(manager, httpParams);
    }

    /**
     * Replaces the shared client; only jobs started afterwards get the new one from startRequest
     * or startConnectionRequest.
     */
    public static void resetHttpClient() {
        httpClient = createHttpClient();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The queues exist only after onCreate, so submits must wait until the service is bound
        // and created.
        activeRequests = new LinkedList<ServiceJob>();
        activeConnectionRequests = new LinkedList<JsonServiceOperation>();
        pendingRequests = new LinkedList<ServiceJob>();
        pendingConnectionRequests = new LinkedList<JsonServiceOperation>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * JSON operations are routed to the connection queue; all other jobs are tagged with the
     * requester's toString so that cancelRequestsByTag can match them later.
     */
    public void submitRequest(ServiceJob job, Object serviceRequester) {
        // This check runs only when assertions are enabled; otherwise a null requester fails at
        // toString with a NullPointerException.
        assert (serviceRequester != null) : "Service requester should not be null";

        if (job instanceof JsonServiceOperation) {
            submitConnectionRequest((JsonServiceOperation)job, serviceRequester);
        } else {
            job.setRequesterTag(serviceRequester.toString());
            synchronized (requestLock) {
                // Starting happens under requestLock, so the size check and the add in
                // startRequest cannot interleave with another submit.
                if (activeRequests.size() < MAX_ACTIVE_REQUESTS) {
                    startRequest(job);
                } else {
                    pendingRequests.add(job);
                }
            }
        }
    }
    
    /**
     * Same as submitRequest, except that a queued job goes to the front: with pending [A, B], job
     * C makes it [C, A, B] and runs next.
     */
    public void submitPriorityRequest(ServiceJob job, Object serviceRequester) {
        assert (serviceRequester != null) : "Service requester should not be null";

        if (job instanceof JsonServiceOperation) {
            submitPriorityConnectionRequest((JsonServiceOperation)job, serviceRequester);
        } else {
            job.setRequesterTag(serviceRequester.toString());
            synchronized (requestLock) {
                if (activeRequests.size() < MAX_ACTIVE_REQUESTS) {
                    startRequest(job);
                } else {
                    if (pendingRequests.size() > 0) {
                        pendingRequests.add(0, job);
                    } else {
                        pendingRequests.add(job);
                    }
                }
            }
        }
    }
    
    /**
     * Tags the operation and either starts it, when fewer than two connections are active, or
     * appends it to the connection queue.
     */
    public void submitConnectionRequest(JsonServiceOperation request, Object serviceRequester) {
        assert (serviceRequester != null) : "Service requester should not be null";
        
        request.setRequesterTag(serviceRequester.toString());
        synchronized (connectionLock) {
            if (activeConnectionRequests.size() < MAX_ACTIVE_CONNECTIONS) {
                startConnectionRequest(request);
            } else {
                pendingConnectionRequests.add(request);
            }
        }
    }

    /**
     * Same as submitConnectionRequest, except that a queued operation goes to the head of the
     * pending list and runs next.
     */
    public void submitPriorityConnectionRequest(JsonServiceOperation request, Object serviceRequester) {
        assert (serviceRequester != null) : "Service requester should not be null";
        
        request.setRequesterTag(serviceRequester.toString());
        synchronized (connectionLock) {
            if (activeConnectionRequests.size() < MAX_ACTIVE_CONNECTIONS) {
                startConnectionRequest(request);
            } else {
                if (pendingConnectionRequests.size() > 0) {
                    pendingConnectionRequests.add(0, request);
                } else {
                    pendingConnectionRequests.add(request);
                }
            }
        }
    }
    
    /**
     * Callers must hold requestLock; the job joins the active list before its thread starts, so it
     * is counted even if it finishes at once.
     */
    private void startRequest(ServiceJob operation) {
        activeRequests.add(operation);
        operation.setHttpClient(httpClient);
        operation.getWorkerThread().start();
    }
    
    /**
     * Takes connectionLock itself as well; Java locks are reentrant, so calls from code already
     * holding it do not block.
     */
    private void startConnectionRequest(JsonServiceOperation operation) {
        synchronized (connectionLock) {
            activeConnectionRequests.add(operation);
            operation.setHttpClient(httpClient);
            operation.getWorkerThread().start();
        }
    }

    /**
     * Must be called when a job ends to free its slot; each removal starts at most one pending job
     * of the same kind.
     */
    public void removeRequest(ServiceJob operation) {
        if (operation instanceof JsonServiceOperation) {
            removeConnectionRequest((JsonServiceOperation)operation);
        } else {
            synchronized (requestLock) {
                activeRequests.remove(operation);
                startNextRequest();
            }
        }
    }
    
    public void removeConnectionRequest(JsonServiceOperation operation) {
        synchronized (connectionLock) {
            activeConnectionRequests.remove(operation);
            startNextConnectionRequest();
        }
    }
    
    /**
     * Runs the oldest queued job, or the head job after a priority submit, if a slot is free; with
     * an empty queue it does nothing.
     */
    private void startNextRequest() {
        if (pendingRequests.size() > 0 && activeRequests.size() < MAX_ACTIVE_REQUESTS) {
            startRequest(pendingRequests.removeFirst());
        }
    }
    
    private void startNextConnectionRequest() {
        if (pendingConnectionRequests.size() > 0 && activeConnectionRequests.size() < MAX_ACTIVE_CONNECTIONS) {
            startConnectionRequest(pendingConnectionRequests.removeFirst());
        }
    }

    /**
     * Matches jobs whose requester tag equals requester.toString(), the string that the submit
     * methods stored.
     */
    public void cancelRequestsByTag(Object requester) {
        
        // A null requester throws here, before either lock is taken.
        String requesterString = requester.toString();
        
        synchronized (requestLock) {
            try {
                LinkedList<ServiceJob> pending = new LinkedList<ServiceJob>(); 
                for (ServiceJob job : pendingRequests) {
                    Object requesterTag = job.getRequesterTag();
                    if (requesterTag != null && requesterTag.equals(requesterString)) {
                        pending.add(job);
                    }
                }
                // Matches are collected first and removed after the loop, because removing while
                // iterating the LinkedList would throw ConcurrentModificationException.
                pendingRequests.removeAll(pending);
                
                // Active jobs are only asked to cancel; they stay in the active list and keep
                // their slot until removeRequest is called for them.
                for (ServiceJob job : activeRequests) {
                    Object requesterTag = job.getRequesterTag();
                    if (requesterTag != null && requesterTag.equals(requesterString)) {
                        job.cancel();
                    }
                }
            } catch (Exception ex) {
            }
        }
        
        // The connection lists are scanned after requestLock is released, and an exception in the
        // first block is caught, so this block still runs.
        synchronized (connectionLock) {
            try {
                LinkedList<JsonServiceOperation> pending = new LinkedList<JsonServiceOperation>(); 
                for (JsonServiceOperation request : pendingConnectionRequests) {
                    Object requesterTag = request.getRequesterTag();
                    if (requesterTag != null && requesterTag.equals(requesterString)) {
                        pending.add(request);
                    }
                }
                pendingConnectionRequests.removeAll(pending);
                
                for (JsonServiceOperation request : activeConnectionRequests) {
                    Object requesterTag = request.getRequesterTag();
                    if (requesterTag != null && requesterTag.equals(requesterString)) {
                        request.cancel();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    
    /**
     * Affects only plain-job BitmapMergers that are cacheable and whose name equals the given one;
     * JSON connection jobs are not touched.
     */
    public void cancelRequestsByName(String name) {
        synchronized (requestLock) {
            try {
                LinkedList<ServiceJob> pending = new LinkedList<ServiceJob>(); 
                for (ServiceJob request : pendingRequests) {
                    // Jobs that are not BitmapMergers are skipped before getName is called.
                    if (request instanceof BitmapMerger) {
                        if (request.getName().equals(name) && ((BitmapMerger) request).isCacheable()) {
                            pending.add(request);
                        }
                    }
                }
                pendingRequests.removeAll(pending);
                
                for (ServiceJob request : activeRequests) {
                    if (request instanceof BitmapMerger) {
                        if (request.getName().equals(name) && ((BitmapMerger) request).isCacheable()) {
                            request.cancel();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns whatever client is current, so a caller may see a different instance after
     * resetHttpClient.
     */
    public static HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Handed out by onBind; clients in the same process cast the IBinder to this class to reach
     * the service directly.
     */
    public class LocalBinder extends Binder {
        public LorsaviaService getService() {
            return LorsaviaService.this;
        }
    }
}
