package com.lorsavia.android.RainBirdCatalog.service.remote;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A Runnable job exposing its name, result, cancellation and worker thread. Its states are the
 * consecutive ints 0 to 13.
 */
public interface ServiceJob extends Runnable {

    // Job states:
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_7 = 7;
    public static final int STATE_8 = 8;
    public static final int STATE_9 = 9;
    public static final int STATE_10 = 10;
    public static final int STATE_11 = 11;
    public static final int STATE_12 = 12;
    public static final int STATE_13 = 13;


    // Common attributes:
    public String getName();

    public void setResult(Object result);

    public Object getResult();

    /**
     * The HTTP client is handed in from outside the job rather than created by it.
     */
    public void setHttpClient(DefaultHttpClient httpClient);

    public void cancel();

    // Useful status:
    public boolean isFinished();

    public Thread getWorkerThread();

}
