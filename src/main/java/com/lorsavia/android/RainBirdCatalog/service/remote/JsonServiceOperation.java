/*
 * Fetches a JSON object from a web service for a MessageHandler, backed by a per-request cache
 * file that may be encrypted. run() works out the cache path, may send cached JSON first, checks
 * connectivity, reads the stream opened by openStream and either delivers the response or falls
 * back through deliverCacheOrError. The inherited delivered flag is checked by both
 * cacheAndDeliver and deliverError, so a run sends the handler at most one message, and once it is
 * set, later valid JSON is only written to the cache. The static staging flag, shared by every
 * instance, picks the domain that buildUrl uses. The static helpers fill request arguments, and
 * createPostRequest or createXmlPostRequest turn getParams() into a POST body.
 */
package com.lorsavia.android.RainBirdCatalog.service.remote;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.auth.EncryptionHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.handlers.MessageHandler;
import com.lorsavia.android.RainBirdCatalog.util.StackTraces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public abstract class JsonServiceOperation extends AbstractServiceOperation implements Runnable {
	private static final String logTag = "JSONServiceOperation";
	/**
	 * Static, so one setStaging call changes the domain for every later buildUrl call in the
	 * process, whatever the instance.
	 */
	private static boolean staging = false;
	protected int messageWhat;
	/**
	 * Outer key that buildRequestMap puts the getParams() map under, so it becomes the top-level
	 * JSON key or the root XML element of the POST body.
	 */
	protected String requestKey = "MobileRequest";

	// encryption info
	private boolean encrypted = false;
	private String serviceName = null;

	public JsonServiceOperation(LorsaviaService service, String cacheKey, String cacheFilePath, MessageHandler handler, int messageWhat) {
		super(service, cacheKey, cacheFilePath, handler);
		// messageWhat becomes message.what on both the success and the failure messages.
		this.messageWhat = messageWhat;
	}

	public JsonServiceOperation(LorsaviaService service, int messageWhat) {
		super(service);
		this.messageWhat = messageWhat;
	}

	public static boolean getStaging() {
		return staging;
	}

	public static void setStaging(boolean stage) {
		staging = stage;
	}

	/**
	 * The returned string is only domain, path and wsservice, with slashes added where missing:
	 * path "catalog" gives domain + "/catalog/" + wsservice. The caller's arguments map is filled
	 * in place; a null map is swapped for a local one that the caller never sees.
	 */
	public static String buildUrl(Context context, String wsservice, String path, Map<String, String> arguments) {
		Log.d(logTag, "wsservice: " + wsservice);
		Log.d(logTag, "arguments: " + arguments);
		Log.d(logTag, "path: " + path);
		StringBuilder urlbuilder = new StringBuilder();

		String domain = staging ? context.getString(R.string.serviceDomainStaging) : context.getString(R.string.serviceDomain);
		urlbuilder.append(domain);
		if (path == null) {
			path = context.getString(R.string.servicePath);
		}

		if (!path.startsWith("/")) {
			urlbuilder.append('/');
		}
		urlbuilder.append(path);
		if (!path.endsWith("/")) {
			urlbuilder.append('/');
		}
		urlbuilder.append(wsservice);
		if (null == arguments) {
			arguments = new HashMap<String, String>();
		}
		arguments.put("platform", "android");
		try {
			// A resolution the caller has already set is left unchanged.
			boolean sizeSet = arguments.containsKey("resolution");
			if (!sizeSet) {
				Resources r = context.getResources();
				DisplayMetrics dm = r.getDisplayMetrics();
				int orientation = r.getConfiguration().orientation;
				// Width and height are swapped outside portrait, so for example a landscape
				// display with width 1280 and height 800 reports "800x1280".
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					arguments.put("resolution", dm.widthPixels + "x" + dm.heightPixels);
				} else {

					arguments.put("resolution", dm.heightPixels + "x" + dm.widthPixels);
				}
			}
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}
		try {
			// If the package lookup fails, the error is logged and the map has no version entry.
			arguments.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.e(logTag, nnfe.getMessage());
			nnfe.printStackTrace();
		}
		// The application context must be a LorsaviaApplication or this cast throws.
		String sId = ((LorsaviaApplication) context.getApplicationContext()).getSubscriptionId();
		if (sId != null) {
			arguments.put("subscriberId", sId);
		}
		String answer = urlbuilder.toString();
		Log.i(logTag, "service url: " + answer);
		return answer;

	}

	@Override
	public void run() {
		Log.i(logTag, "service url: " + url);
		String tempCacheFile = null;
		try {
			if (cacheFile == null) {
				// Derived from url and the cache key, so url must be set before run() starts.
				cacheFile = buildCachePath(url, getCacheKey());
			}
			if (useCache) {
				String json;
				Log.d(logTag, "reading from cache");
				json = readCache();
				// A cached value counts only if it begins with '{' and ends with '}'. It is sent
				// with saveCache false. The network fetch then goes on only when cacheSufficient
				// is true. Because delivered is already set, a fresh result is then only written
				// to the cache file and no second message is sent.
				if (json != null && json.startsWith("{") && json.endsWith("}")) {
					cacheAndDeliver(json, false);
					if (!cacheSufficient) {
						return;
					}
				} else {
					Log.d(logTag, "Could not find cached data.");
				}
			}

			ConnectivityManager mgr = (ConnectivityManager) service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
			// No active network, or one that is not connecting: cached data is sent if there is
			// any, otherwise an error.
			if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
				deliverCacheOrError("User is offline, could not retrieve " + url);
				return;
			}
			InputStream jsonStream = openStream(url);
			if (jsonStream == null) {
				deliverCacheOrError("Error getting input stream for " + url);
				return;
			}
			// string has been read from input stream, now process the data
			String json = readStreamToString(jsonStream);
			boolean validJSON = false;
			if (json != null) {
				// Trimming first lets a response with surrounding whitespace still pass the brace
				// check, which only looks at the first and last characters and does not parse the
				// JSON.
				json = json.trim();
			}
			if (json != null && (json.startsWith("{") && json.endsWith("}"))) {
				// make sure the data is valid json.
				validJSON = true;
			}
			if (validJSON) {
				// With a handler that has not yet had a result, nothing is written here; cacheData
				// only reaches the handler through the bundle's cacheDataKey.
				cacheAndDeliver(json, cacheData);
			} else {
				deliverCacheOrError("Failure reading json data: " + json);
			}
		} catch (Exception e) {
			Log.e(logTag, "Error fetching json data.");
			Log.e(logTag, Log.getStackTraceString(e));
			// Every exception, including those from openStream or reading the stream, ends in the
			// same cache-or-error fallback, using the exception's message.
			deliverCacheOrError(e.getMessage());
		} finally {
			if (tempCacheFile != null && new File(tempCacheFile).exists()) {
				try {
					new File(tempCacheFile).delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs on every path. It drops the request from the service and clears service and
			// handler, so nothing can be sent after this point, and a second run() would fail when
			// it reaches service.
			service.removeRequest(this);
			service = null;
			handler = null;
		}
	}

	/**
	 * Returns null when the cache file does not exist or is empty. When a decrypt cipher is set
	 * up, decrypted text is returned only if it passes the brace check; otherwise the raw bytes
	 * are read as UTF-8. An I/O failure on the plain read deletes the file and returns whatever
	 * was set before.
	 */
	protected String readCache() {
		String json = null;
		File cacheF = new File(cacheFile);
		if (cacheF.exists()) {
			try {
				FileInputStream fis = new FileInputStream(cacheF);
				try {
					Cipher cipher = decryptCipher();
					if (cipher != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						EncryptionHelper.decryptStream(fis, baos, cipher);
						json = baos.toString("UTF-8");
						if (json != null && (json.startsWith("{") && json.endsWith("}"))) {
							// make sure the data is valid json.
							fis.close();
							return json;
						}
					}
				} catch (Exception e) {
					Log.e(logTag, "Error decrypting cacheFile " + e.getMessage());
					e.printStackTrace();
				}
				// the decryption read the stream: the plain read starts again at the file's start
				fis.close();
				fis = new FileInputStream(cacheF);
				byte[] ba = new byte[(int) fis.getChannel().size()];
				// A read of zero bytes, as for an empty file, leaves json null.
				int read = fis.read(ba);
				fis.close();
				if (read > 0) {

					json = new String(ba, "UTF-8");
				}
			} catch (Exception e) {
				Log.e(logTag, "Error reading cacheFile " + e.getMessage());
				// delete corrupted cache file
				if (!cacheF.delete()) {
					Log.e(logTag, "Error deleting cachefile");
				}
			}
		}
		return json;
	}

	/**
	 * Writes the cache file only when there is no handler or a result was already delivered.
	 * Otherwise it sends the success message (statusSuccess) once; saveCache only travels to the
	 * handler in the bundle.
	 */
	private void cacheAndDeliver(String json, boolean saveCache) {
		// The cipher is built before the branch so that encryptDataKey in the success bundle shows
		// whether encryption is set up for this operation, even when no file is written.
		Cipher cipher = encryptCipher();
		if (handler == null || delivered) {
			try {
				if (cipher != null) {
					EncryptionHelper.encryptStream(new ByteArrayInputStream(json.getBytes("UTF-8")), new FileOutputStream(cacheFile), cipher);
				} else {
					AbstractServiceOperation.writeCache(json, cacheFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// pass json data to handler
		if (handler != null && !delivered) {
			delivered = true;
			Message message = new Message();
			message.what = messageWhat;
			Bundle data = new Bundle();
			// Without includePayload the handler gets only the cache file path and flags, not the
			// JSON text.
			if (includePayload) {
				data.putString(MessageHandler.payloadKey, json);
			}
			data.putInt(MessageHandler.statusKey, MessageHandler.statusSuccess);
			data.putString(MessageHandler.cacheFileKey, cacheFile);
			data.putBoolean(MessageHandler.cacheDataKey, saveCache);
			data.putBoolean(MessageHandler.encryptDataKey, cipher == null ? false : true);
			message.setData(data);
			handler.sendMessage(message);
		}

	}

	private void deliverCacheOrError(String exceptionMsg) {
		// Only when nothing has been sent yet: cached JSON wins over the error message and is sent
		// with saveCache false.
		if (!delivered) {
			String json = readCache();
			if (json != null) {
				cacheAndDeliver(json, false);
			} else {
				deliverError(exceptionMsg);
			}
		}
	}

	/**
	 * Errors carry statusFailure and the request URL. delivered is set even without a handler, so later
	 * attempts stay silent.
	 */
	private void deliverError(String exceptionMsg) {
		if (delivered) {
			return;
		}
		delivered = true;
		Message message = new Message();
		message.what = messageWhat;
		Bundle data = new Bundle();
		data.putString(MessageHandler.urlKey, url);
		data.putInt(MessageHandler.statusKey, MessageHandler.statusFailure);
		data.putString(MessageHandler.errorKey, exceptionMsg);
		message.setData(data);
		if (handler != null) {
			handler.sendMessage(message);
		}
	}

	public int getMessageWhat() {
		return messageWhat;
	}

	public void setMessageWhat(int messageWhat) {
		this.messageWhat = messageWhat;
	}

	public void setEncrypted(boolean encrypt) {
		this.encrypted = encrypt;
	}

	public boolean getEncrypted() {
		return this.encrypted;
	}

	@Override
	protected Cipher encryptCipher() {
		Cipher cipher = null;
		// A cipher is made only when encryption is enabled globally and for this operation. Any
		// failure gives null, so the cache is written as plain text and readCache uses its plain
		// read.
		if (EncryptionHelper.encryptionEnabled && encrypted) {
			try {
				SecretKey key = getSecretKey();
				cipher = createCipher();
				cipher.init(Cipher.ENCRYPT_MODE, key);
			} catch (Exception e) {
				e.printStackTrace();
				cipher = null;
			}
		}
		return cipher;
	}

	@Override
	protected Cipher decryptCipher() {
		Cipher cipher = null;
		// Same conditions as encryptCipher; a null cipher makes readCache skip decryption.
		if (EncryptionHelper.encryptionEnabled && encrypted) {
			try {
				SecretKey key = getSecretKey();
				cipher = createCipher();
				cipher.init(Cipher.DECRYPT_MODE, key);
			} catch (Exception e) {
				Log.e(logTag, StackTraces.getStackTraceString(e));
				e.printStackTrace();
				cipher = null;
			}
		}
		return cipher;
	}

	/**
	 * Example: pageHeight 600, pageWidth 400, display height 800 gives diff 200, pageSize
	 * "400x600" and landscapePageSize "800x200". When pageWidth >= pageHeight, the two keys swap
	 * which value they receive.
	 */
	public static void putPageSizes(Map<String, String> arguments, int pageHeight, int pageWidth, Context context) {
		Resources r = context.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		// the landscape size is derived from the display height
		int heightPixels = dm.heightPixels;
		if (pageWidth < pageHeight) {
			int diff = heightPixels - pageHeight;
			String landscapeWidth = Integer.toString(pageHeight + diff);
			String landscapeHeight = Integer.toString(pageWidth - diff);
			arguments.put("pageSize", Integer.toString(pageWidth) + "x" + Integer.toString(pageHeight));
			arguments.put("landscapePageSize", landscapeWidth + "x" + landscapeHeight);
		} else {
			// Example: pageWidth 600, pageHeight 400, display height 800 gives diff 400, pageSize
			// "800x200" and landscapePageSize "600x400".
			int diff = heightPixels - pageHeight;
			String landscapeWidth = Integer.toString(pageHeight + diff);
			String landscapeHeight = Integer.toString(pageWidth - diff);
			arguments.put("pageSize", landscapeWidth + "x" + landscapeHeight);
			arguments.put("landscapePageSize", Integer.toString(pageWidth) + "x" + Integer.toString(pageHeight));
		}
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Map<String, Map> buildRequestMap() {
		// A single entry, so both request builders emit one top-level object or element.
		Map<String, Map> request = new HashMap<String, Map>();
		request.put(requestKey, getParams());
		return request;
	}

	@Override
	public HttpPost createPostRequest() {
		Log.d(logTag, "getPostRequest url: " + url);
		HttpPost httppost = new HttpPost(url);

		Map<String, Map> request = buildRequestMap();
		Iterator<Entry<String, Map>> it = request.entrySet().iterator();

		JSONObject jsonObject = new JSONObject();
		try {
			while (it.hasNext()) {

				Entry<String, Map> pairs = it.next();
				String jsonKey = pairs.getKey();

				Map<String, String> requestMap = pairs.getValue();
				JSONObject argObject = new JSONObject();
				Iterator<Entry<String, String>> it2 = requestMap.entrySet().iterator();
				while (it2.hasNext()) {
					Entry<String, String> arg = it2.next();
					Log.d(logTag, "getPostRequest arg: " + arg);
					argObject.put(arg.getKey(), arg.getValue());
				}

				Log.d(logTag, "getPostRequest request: " + jsonKey);
				jsonObject.put(jsonKey, argObject);
			}

			StringEntity se = new StringEntity(jsonObject.toString());
			httppost.setEntity(se);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
		} catch (Exception e) {
			Log.e(logTag, "ERROR: " + e.toString());
		}
		return httppost;
	}

	/**
	 * Output takes the form <requestKey><name>value</name>...</requestKey>. Tag names are written
	 * as they are; only values are HTML-encoded, and a null value is written as the text "null".
	 * If building fails, the request is returned with no body or headers.
	 */
	public HttpPost createXmlPostRequest() {
		Log.d(logTag, "getPostRequest " + url);
		HttpPost httppost = new HttpPost(url);
		Map<String, Map> request = buildRequestMap();

		Iterator<Entry<String, Map>> it = request.entrySet().iterator();
		StringBuilder sb = new StringBuilder();
		try {
			while (it.hasNext()) {
				Entry<String, Map> pairs = it.next();
				Map<String, String> requestMap = pairs.getValue();

				Log.d("pairs: " + logTag, pairs.toString());
				sb.append("<").append(pairs.getKey()).append(">");
				Iterator<Entry<String, String>> it2 = requestMap.entrySet().iterator();
				while (it2.hasNext()) {
					Entry<String, String> arg = it2.next();
					Log.d(logTag, "pairs2 " + arg);
					// element text is escaped so values cannot break the XML structure
					String value = arg.getValue();
					sb.append("<").append(arg.getKey()).append(">").append(value == null ? null : TextUtils.htmlEncode(value)).append("</").append(arg.getKey()).append(">");
				}
				sb.append("</").append(pairs.getKey()).append(">");
			}
			Log.d(logTag, "sb: " + sb);

			StringEntity se = new StringEntity(sb.toString());
			httppost.setEntity(se);
			httppost.setHeader("Accept", "application/xml");
			httppost.setHeader("Content-type", "application/xml");
		} catch (Exception e) {
			Log.e(logTag, "ERROR: " + e.toString());
		}
		return httppost;
	}

}
