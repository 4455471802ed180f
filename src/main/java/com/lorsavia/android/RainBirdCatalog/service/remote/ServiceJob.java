package com.lorsavia.android.RainBirdCatalog.service.remote;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A Runnable job exposing its name, requester tag, cancellation and worker thread. Each kind of job has an
 * operation code: the message.what of its reply, which a listener receives as its int argument.
 */
public interface ServiceJob extends Runnable {

    // Operation codes:
    public static final int OPERATION_IMAGE = 0;
    public static final int OPERATION_ADVERTISEMENT = 1;
    public static final int OPERATION_COLLECTION = 2;
    public static final int OPERATION_FEED = 3;
    public static final int OPERATION_PAGES = 4;
    public static final int OPERATION_ARTICLE = 5;
    public static final int OPERATION_SEARCH = 6;
    public static final int OPERATION_PAGE_LINKS = 7;
    public static final int OPERATION_SUBSCRIBER = 8;
    public static final int OPERATION_MESSAGES = 9;
    public static final int OPERATION_AUDIT = 10;
    public static final int OPERATION_IN_APP_PRODUCT_LIST = 11;
    public static final int OPERATION_PURCHASE = 12;
    public static final int OPERATION_DOCUMENT = 13;


    // Common attributes:
    public String getName();

    public void setRequesterTag(Object requesterTag);

    public Object getRequesterTag();

    /**
     * The HTTP client is handed in from outside the job rather than created by it.
     */
    public void setHttpClient(DefaultHttpClient httpClient);

    public void cancel();

    // Useful status:
    public boolean isFinished();

    public Thread getWorkerThread();

}
