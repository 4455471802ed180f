package com.lorsavia.android.RainBirdCatalog.service.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.auth.EncryptionHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.handlers.MessageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base of the service jobs (JsonServiceOperation, BitmapMerger): the request url and arguments,
 * the handler the single reply goes to, the cache settings, the HTTP fetch and the cache cipher,
 * which uses EncryptionHelper's device key so JsonServiceHandler and the jobs read each other's
 * files. Subclasses implement run() on the worker thread that getWorkerThread() gives.
 */
public abstract class AbstractServiceOperation implements ServiceJob {
	private static final String logTag = "AbstractServiceOperation";
	/**
	 * Arguments that change from call to call for the same content; they are left out of the
	 * cache file name so a reply cached in one run is found again in the next.
	 */
	private static final List<String> volatileArguments = Arrays.asList("timeStamp", "cdfdi", "subscriberId");

	protected LorsaviaService service;
	protected MessageHandler handler;
	// service or image url without a query; the arguments travel in params
	protected String url;
	protected String cacheKey;
	protected String cacheFile;
	protected String cachePath;
	protected boolean useCache = false;
	protected boolean cacheSufficient = false;
	protected boolean cacheData = true;
	protected boolean includePayload = true;
	protected volatile boolean delivered = false;
	protected volatile boolean cancelled = false;
	protected boolean cacheEnabled = true;
	protected boolean useCacheFile = true;
	public boolean decodeBitmap = true;
	protected boolean noCacheStore = false;
	protected boolean postRequest = false;
	protected String collectionJson;

	private Map<String, String> params = new HashMap<String, String>();
	private Object requesterTag;
	private HttpClient httpClient;
	private Thread workerThread;
	private volatile boolean finished = false;
	private boolean cacheable = true;
	private boolean attached;
	private boolean authRequired;
	private boolean authenticated;
	private boolean async;

	public AbstractServiceOperation(LorsaviaService service) {
		this.service = service;
	}

	public AbstractServiceOperation(LorsaviaService service, String url, MessageHandler handler) {
		this.service = service;
		this.url = url;
		this.handler = handler;
	}

	public AbstractServiceOperation(LorsaviaService service, String cacheKey, String cacheFilePath, MessageHandler handler) {
		this.service = service;
		this.cacheKey = cacheKey;
		this.cacheFile = cacheFilePath;
		this.handler = handler;
	}

	public String getName() {
		return url != null ? url : getClass().getName();
	}

	public void setRequesterTag(Object requesterTag) {
		this.requesterTag = requesterTag;
	}

	public Object getRequesterTag() {
		return requesterTag;
	}

	public void setHttpClient(DefaultHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Dropping the handler is what keeps a running job from delivering; image jobs also stop at
	 * their next cancelled check.
	 */
	public void cancel() {
		handler = null;
		cancelled = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public synchronized Thread getWorkerThread() {
		if (workerThread == null) {
			workerThread = new Thread(new Runnable() {
				public void run() {
					try {
						AbstractServiceOperation.this.run();
					} finally {
						finished = true;
					}
				}
			}, getName());
		}
		return workerThread;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public void setAttached(boolean attached) {
		this.attached = attached;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
		this.cacheData = cacheable;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
		this.cacheData = cacheEnabled;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * One file per request under files/wscache: the name is the SHA-1 of the url (or the given
	 * key) and the arguments that identify the content.
	 */
	public String buildCachePath(String url, String cacheKey) {
		StringBuilder key = new StringBuilder(cacheKey != null ? cacheKey : url);
		for (Map.Entry<String, String> arg : new TreeMap<String, String>(params).entrySet()) {
			if (!volatileArguments.contains(arg.getKey())) {
				key.append('&').append(arg.getKey()).append('=').append(arg.getValue());
			}
		}
		File dir = new File(LorsaviaApplication.getAppContext().getFilesDir(), "wscache");
		dir.mkdirs();
		return new File(dir, EncryptionHelper.sha1Hex(key.toString()) + ".json").getAbsolutePath();
	}

	/**
	 * GET of the url with the arguments as query (or the subclass's POST). Returns the body on
	 * HTTP 200, else null; null too once cancelled.
	 */
	public InputStream openStream(String url) throws Exception {
		if (cancelled) {
			return null;
		}
		HttpUriRequest request;
		if (postRequest) {
			request = createPostRequest();
		} else {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> arg : params.entrySet()) {
				if (arg.getKey() != null && arg.getValue() != null) {
					query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(arg.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(arg.getValue(), "UTF-8"));
				}
			}
			request = new HttpGet(query.length() == 0 ? url : url + "?" + query);
		}
		HttpClient client = httpClient != null ? httpClient : LorsaviaService.getHttpClient();
		HttpResponse response = client.execute(request);
		if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
			Log.w(logTag, "HTTP " + response.getStatusLine().getStatusCode() + " for " + url);
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			return null;
		}
		return response.getEntity().getContent();
	}

	public HttpPost createPostRequest() {
		return null;
	}

	/**
	 * Blocking fetch on the caller's thread: the reply, when it is JSON, is written to cacheFile
	 * (encrypted when the operation encrypts) and returned; null offline or on any failure.
	 */
	public String fetchResponse(String url, boolean staging) {
		try {
			if (cacheFile == null) {
				cacheFile = buildCachePath(url, getCacheKey());
			}
			ConnectivityManager mgr = (ConnectivityManager) LorsaviaApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
				return null;
			}
			InputStream in = openStream(url);
			if (in == null) {
				return null;
			}
			String json = readStreamToString(in).trim();
			if (!(json.startsWith("{") && json.endsWith("}"))) {
				return null;
			}
			Cipher cipher = encryptCipher();
			if (cipher != null) {
				EncryptionHelper.encryptStream(new ByteArrayInputStream(json.getBytes("UTF-8")), new FileOutputStream(cacheFile), cipher);
			} else {
				writeCache(json, cacheFile);
			}
			return json;
		} catch (Exception e) {
			Log.e(logTag, "fetchResponse " + url + ": " + e);
			return null;
		}
	}

	public boolean isStaging() {
		return JsonServiceOperation.getStaging();
	}

	protected String getTempFilePath(String url) {
		try {
			Context context = LorsaviaApplication.getAppContext();
			return File.createTempFile("ws", ".tmp", context.getCacheDir()).getAbsolutePath();
		} catch (Exception e) {
			Log.e(logTag, "getTempFilePath " + e);
			return null;
		}
	}

	public static String readStreamToString(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int r;
			while ((r = in.read(b)) >= 0) {
				out.write(b, 0, r);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static void writeStreamToFile(InputStream in, String path) throws Exception {
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] b = new byte[4096];
			int r;
			while ((r = in.read(b)) >= 0) {
				out.write(b, 0, r);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	public static void writeCache(String data, String path) throws Exception {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * No cipher by default: the cache is written plain unless a subclass encrypts.
	 */
	protected Cipher encryptCipher() {
		return null;
	}

	protected Cipher decryptCipher() {
		return null;
	}

	protected SecretKey getSecretKey() throws Exception {
		return EncryptionHelper.getSecretKey();
	}

	protected Cipher createCipher() throws Exception {
		return Cipher.getInstance("AES");
	}

	protected void copyEncryptedStream(InputStream in, OutputStream out, Cipher cipher) {
		EncryptionHelper.encryptStream(in, out, cipher);
	}
}
