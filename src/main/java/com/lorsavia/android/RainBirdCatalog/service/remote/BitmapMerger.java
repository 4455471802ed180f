/*
 * Fetches one image for a URL on a worker thread: it first tries a file in the on-disk cache, then
 * the shared in-memory bitmap cache, and otherwise downloads the image into a temporary file. run
 * drives the whole path. It resolves the cache file, decodes through decodeFile (optionally
 * through a decrypting cipher and with power-of-two subsampling), and moves the download into the
 * cache directory, encrypting it when a cipher is available. The outcome goes to the handler as a
 * Message built by deliverBitmap or deliverError. The static bitmapCache is shared by every
 * instance and keyed by cacheKey. Static helpers place bitmaps side by side on a canvas.
 */
package com.lorsavia.android.RainBirdCatalog.service.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.util.StackTraces;
import com.lorsavia.android.RainBirdCatalog.auth.EncryptionHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.service.handlers.ImageServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.handlers.MessageHandler;
import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;

import org.apache.http.client.methods.HttpPost;

public class BitmapMerger extends AbstractServiceOperation implements Runnable {
	private static final String LOG_TAG = "ImageServiceOperation";
	
    private static final int DEFAULT_FLAGS = 0;
    /**
     * Only URLs containing this substring get a cipher from encryptCipher or decryptCipher, and
     * only while EncryptionHelper.encryptionEnabled is set.
     */
    public static final String MOBILE_PATH = "/mobile2";
    /**
     * These keys carry requestedWidth, requestedHeight and useCache in the Bundle that
     * deliverBitmap sends.
     */
    public static final String MAX_WIDTH_KEY = "com.lorsavia.max.width";
    public static final String MAX_HEIGHT_KEY = "com.lorsavia.max.height";
    public static final String USE_IMAGE_CACHE_KEY = "com.lorsavia.use.image.cache";
    
    /**
     * Static caps shared by all operations; 0 means no cap. decodeFile applies them only when a
     * positive size was requested.
     */
    public static int maxImageWidth = 0; 
    public static int maxImageHeight = 0;
    /**
     * A value of -1 means no size was requested. Both values are part of cacheKey, so the same URL
     * decoded at different sizes gets separate memory-cache entries.
     */
    public int requestedHeight = -1;
    public int requestedWidth = -1;
    /**
     * Controls only reads and writes of the in-memory bitmapCache; the disk cache file is still
     * used when this is false.
     */
    public boolean useCache = true;
    
    /**
     * Shared by every operation. decodeFile and joinBitmaps empty it when they run out of memory,
     * and clearCache empties it on request.
     */
    private static final SoftReferenceCache<String, Bitmap> bitmapCache = new SoftReferenceCache<String, Bitmap>(0);
    
    /**
     * Stays null when the reflective lookup fails; getCacheDirectory then falls back to the
     * external storage root.
     */
    private static Method getExternalFilesDirMethod;
    
    static {
    	Log.d(LOG_TAG, "Getting external storage");
		try {
			// getExternalFilesDir is not available on older platforms
			getExternalFilesDirMethod = Context.class.getMethod("getExternalFilesDir", new Class[]{String.class});
		}
		catch (NoSuchMethodException e) {
			Log.d(LOG_TAG, "Using old 2.1 cache directory");
                }
    }
    
    
    byte[] buffer;
    
    /**
     * handler may be null, which makes a detached operation: it never sends messages and only
     * fills the disk cache.
     */
    public BitmapMerger(LorsaviaService service, String url, ImageServiceHandler handler) {
        super(service, url, handler);
    }
    
    /**
     * Create an operation for the specified URL.
     * @param view View that the image is for
     * @param service Reference to service
     * @param url URL that this operation is for
     * @param loader WSImageLoader to use for notification
     */    
    public static BitmapMerger create(WSImageView view, LorsaviaService service, String url, WSImageLoader loader) {
        return createWithSource(view, service, url, loader, null);
    }
    
    /**
     * Builds one operation per URL, in list order, all sharing the same view and loader. None of
     * them is started here.
     */
    public static ArrayList<BitmapMerger> createAll(WSImageView view,
			LorsaviaService mainService, ArrayList<String> urls, WSImageLoader mainLoader) {
    	ArrayList<BitmapMerger> ret = new ArrayList<BitmapMerger>();
    	for (String url : urls) {
    		ret.add(BitmapMerger.createWithSource(view, mainService, url, mainLoader, null));
    	}
		return ret;
	}

    /**
     * With neither view nor loader there is nothing to notify, so the operation gets no handler.
     * Both callers pass a null aHandler, so an attached operation always gets a new
     * ImageServiceHandler.
     */
    private static BitmapMerger createWithSource(WSImageView view, LorsaviaService service, String url, 
            WSImageLoader loader, ImageServiceHandler aHandler) {
        // create new operation
    	BitmapMerger op;
        if ((null == view) && (null == loader)) {
            op = new BitmapMerger(service, url, null);
            op.setAttached(false);
        }
        else {
            ImageServiceHandler handler = (aHandler == null ? new ImageServiceHandler(view, loader) : aHandler);
            op = new BitmapMerger(service, url, handler);
            op.setAttached(true);
        }
        return op;
    }
    
    @Override
    public void run() {
    	InputStream in = null;
        File f = null;    	
    	String tempPath = null;
        try {
	    	
	        // See if bitmap is in the cache
	        if (cacheEnabled && cachePath == null)
	        	cachePath = getCachePath(url);
	        
	        // The disk cache file; it is checked here and reused later as the destination of the
	        // renamed or encrypted download.
	        f = new File(cachePath);
	        
	        if (useCacheFile && f.exists()) {
	        	// If no decode is wanted, a handler still receives a message with no bitmap,
	        	// telling it the file is on disk. Without a handler nothing needs a bitmap, so the
	        	// operation stops.
	        	if (!decodeBitmap || handler == null) {
	        		// don't load bitmap
	        		if (!decodeBitmap && handler != null) {
	        			deliverBitmap(null);
	        		}
	        		return;
	        	}
	
	            if (cancelled)
	                return;
	        	
	        	Bitmap bitmap = null;
	        	
	        	// see if this is in the cache
	        	if (useCache)
	        		bitmap = bitmapCache.get(BitmapMerger.cacheKey(url, service, requestedWidth, requestedHeight));
	        	// A memory-cache miss falls back to decoding the cache file, with decryption if
	        	// decryptCipher supplies a cipher.
	        	if (bitmap == null) {
	                bitmap = loadBitmapFromPath(cachePath, true);
	                if (bitmap == null) {
	            		Log.d(LOG_TAG, "Could NOT read cachefile :" + cachePath);
	                }
	        	}
	        	if (bitmap != null) {
	                deliverBitmap(bitmap);
	                
	                // Store the bitmap in the memory cache
	                if (!noCacheStore && useCache) {
	                    try {                	
	                        bitmapCache.put(BitmapMerger.cacheKey(url, service, requestedWidth, requestedHeight), bitmap);
	                    }
	                    catch (Exception ex) {
	                        Log.i(LOG_TAG,"Error inserting img into cache: " + ex.getMessage());
	                    }
	                    return;
	                }
	                
	        	}
	        	else {
	        		// Invalid file, delete it
					Log.d(LOG_TAG, "Deleting invalid cachefile: " + cachePath);
					// The unreadable cache file is removed so the download below can replace it.
					if (!f.delete()) {
						Log.e(LOG_TAG, "Failed to delete cache file " );
					}
	        	}
	        }
	        	        	    	
	        // has operation been cancelled?
	        if (cancelled)
	        	return;
	                	
        	// Is the user online?
			ConnectivityManager connManager = 
					(ConnectivityManager)service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			
			// No active or connecting network counts as offline. deliverError still tries the
			// cache file before reporting failure.
			if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
	            deliverError("User is offline, could not retrieve " + url);
	            return;
			}
	    		
	        // has operation been cancelled?
	        if (cancelled)
	        	return;
	                    	
			in = openStream(url);

			if (in == null) {
	            deliverError("Error getting input stream for " + url);
	            return;
			}
			
	        // has operation been cancelled?
	        if (cancelled)
	        	return;
	        	
	        // Gets a unique, already created file under the internal files directory, so parallel
	        // downloads of the same path do not share a temp file.
	        tempPath = getTempFilePath(url);
	        
	        // Save to temp file
    		writeStreamToFile(in, tempPath);
 
            // has operation been cancelled?
            if (cancelled)
            	return;
            
            // DECODE INTO BITMAP, IF REQUESTED
            File temp = new File(tempPath);
            Bitmap bitmap = null;
            boolean cached = false;
            if (decodeBitmap) {
            	System.gc();
            	// The temp file holds the plain downloaded bytes, so it is decoded without
            	// decryption.
            	bitmap = loadBitmapFromPath(temp.getAbsolutePath(), false);
            	if (bitmap == null) {
            		// couldn't decode file, possibly invalid
                    deliverError("Failed to download/decode");        	
            		return;
            	}
            	else if (handler != null && !noCacheStore && decodeBitmap && useCache && !bitmap.isRecycled()) {
            		bitmapCache.put(BitmapMerger.cacheKey(url, service, requestedWidth, requestedHeight), bitmap);
            		cached = true;
            	}
            }

            // Release the bitmap if it is not to be delivered, unless the memory cache holds it
            if (!decodeBitmap || cancelled) {
            	// A recycled bitmap left in the cache would be unusable, which is why cached
            	// bitmaps are skipped here.
            	if (bitmap != null && !cached)
            		bitmap.recycle();
            	bitmap = null;
            } 
	        	
            // has operation been cancelled?
            if (cancelled)
            	return;
            
            // if caching enabled rename temp file
            if (cacheEnabled && temp != null) {
	            try {
	            	File d = f.getParentFile();
	                // Create the directory, if needed.
	                d.mkdirs();
	                
	            	// With a cipher, the plaintext temp file is copied into the cache encrypted
	            	// and left for the finally block to delete. Without one, a rename is tried,
	            	// falling back to a plain copy when the rename fails.
	            	Cipher cipher = encryptCipher();
	            	if (cipher != null) {
		            	InputStream fis = new FileInputStream(temp);
		                copyEncryptedStream(fis, new FileOutputStream(f), cipher);
	            	}
	            	else if (!temp.renameTo(f)) {
	            		// rename failed, copy the file instead
	            		try {
		            		InputStream fis = new FileInputStream(temp);
		                    copyStream(fis, new FileOutputStream(f));
	            		}
	            		catch (Exception ex) {
		                    Log.w(LOG_TAG,"Error renaming img file: " + ex.getMessage());
	            		}
	            	}
	            	
	            }
	            catch (Exception ex) {
	            	ex.printStackTrace();
	            }
            }
            
            // bitmap is null here when decoding was not requested, so the handler learns only that
            // the download finished.
            if (handler != null)
            	deliverBitmap(bitmap);
        }
        catch (Exception ex) {
        	// Any exception becomes a failure report, and deliverError may still recover by
        	// decoding an existing cache file.
        	Log.e(LOG_TAG, "Error fetching img data ");
	        Log.e(LOG_TAG, Log.getStackTraceString(ex));                    
            deliverError(ex.getMessage());
        }
        finally {
            // free resources
        	try {
	        	// Also removes the empty placeholder that getTempFilePath creates to reserve the
	        	// name, whenever no rename consumed it.
	        	if (tempPath != null && (new File(tempPath)).exists()) {
	            	// Delete temp file if still there
	            	(new File(tempPath)).delete();
	        	}
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            }
        	
        	if (in != null) {
        		try {
        			in.close();
        		}
        		catch (Exception ex) {
        			// don't care
        		}
        	}

        	// let the service know that we are done with this operation
        	service.removeRequest(this);
        	
            // After this, service and handler are null, so a later run would fail on its first use
            // of service.
            service = null;
            handler = null;
        }
    }
    
    @Override
    protected Cipher encryptCipher() {
    	// A null result means the cached file is stored as plaintext. Failures while building the
    	// cipher are printed and also produce null.
    	Cipher cipher = null;
    	if (EncryptionHelper.encryptionEnabled && this.url.contains(MOBILE_PATH))
    	{
    		try {
    			SecretKey secret = getSecretKey();
    			cipher = createCipher();
    			cipher.init(Cipher.ENCRYPT_MODE, secret);
    		}
    		catch (Exception ex) {
    			ex.printStackTrace();
    			cipher = null;
    		}
    		
    	}
    	return cipher;
    }

    
    @Override
    protected Cipher decryptCipher() {
    	// When this returns null, decodeFile reads the file as plaintext even if decryption was
    	// asked for.
    	Cipher cipher = null;
    	if (EncryptionHelper.encryptionEnabled && this.url.contains(MOBILE_PATH))
    	{
    		try {
    			SecretKey secret = getSecretKey();
    			cipher = createCipher();
    			cipher.init(Cipher.DECRYPT_MODE, secret);
    		}
    		catch (Exception ex) {
    	        Log.e(LOG_TAG, StackTraces.getStackTraceString(ex));    			
    			ex.printStackTrace();
    			cipher = null;
    		}
    		
    	}
    	return cipher;
    }
    
    /**
     * Copy content from an InputStream to an OutputStream and close both streams
     */
    private void copyStream(InputStream is, OutputStream os) {
        // Both streams are closed in the finally block even when a read or write fails; the output
        // is closed first.
        final int BUFFER_SIZE = 1024;
        try {
            byte[] bytes = new byte[BUFFER_SIZE];
            for (;;) {
            	int len = is.read(bytes);
            	if (len < 0)
            		break;
                os.write(bytes,0,len);
            }
        }
        catch (Exception ex) {
        	Log.w(LOG_TAG, ex.getMessage());
        }
        finally {
        	try {
        		os.close();
        		is.close();
        	} catch (IOException ex) { /* ignore */ }
        }
    }
    
    /**
     * Wraps the input in a CipherInputStream using decryptCipher. Unlike copyStream, it closes
     * only the output stream, and only after the copy completes.
     */
    private void copyDecryptedStream(InputStream is, OutputStream os) {
        final int BUFFER_SIZE = 1024;
        try {
            byte[] bytes = new byte[BUFFER_SIZE];
            is = new CipherInputStream(is, decryptCipher());
            for (;;) {
            	int len = is.read(bytes);
            	if (len < 0)
            		break;
                os.write(bytes,0,len);
            }
            os.close();
        }
        catch (IOException ioe) {
        	
        }
    }
    
    /**
     * Uses requestedWidth and requestedHeight through loadBitmapFromFile.
     */
    private Bitmap loadBitmapFromPath(String path, boolean decryptImg) {
    	return loadBitmapFromFile(new File(path), decryptImg);
    }
    
    /**
     * Logs native heap and runtime memory usage, then runs the garbage collector.
     */
    public static void logMemoryUsage(Class c) {
    	// Convert byte to MB
    	Double mb = 1.048576E6; //  1024.0*1024.0;
    	// Native heap sizes are divided as doubles. The Runtime figures below are divided as longs
    	// first, so 4,000,000 bytes shows as 3.00 MB.
    	Double allocated = new Double(android.os.Debug.getNativeHeapAllocatedSize()) / mb;
    	Double heapSize = new Double(android.os.Debug.getNativeHeapSize()) / mb;
    	Double heapFree = new Double(android.os.Debug.getNativeHeapFreeSize()) / mb;
    	DecimalFormat df = new DecimalFormat();
    	df.setMaximumFractionDigits(2);
    	df.setMinimumFractionDigits(2);
    	
    	Log.d(LOG_TAG, "debug. =================================");
    	Log.d(LOG_TAG, "debug.heap native: allocated " + df.format(allocated) + "MB of " 
    			+ df.format(heapSize) + "MB (" + df.format(heapFree) + "MB free) in ["
    			+ c.getName().replaceAll("com.myapp.android.", "") + "]");
    	Log.d(LOG_TAG, "debug.memory: allocated: " + df.format(
    			new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of "+ 
    			df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB ("+ 
    			df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) +"MB free)");

    	 // Runs after the figures are logged, so the logged numbers reflect memory before
    	 // collection.
    	 System.gc();
    	 System.gc();
    }
    
    public void logMemoryUsageFor(Class c) {
    	logMemoryUsage(c);
    }
    
    @Override
	protected synchronized String getTempFilePath(String url) {
		String tempPath = url;
	    
		try {
		    URL u = new URL(url);
	        String path = u.getFile();
	        File cache = service.getApplicationContext().getFilesDir();
	        File cacheFile = new File(cache, path);
	        File parent = cacheFile.getParentFile(); 
	        
	        if (!parent.exists() && !parent.mkdirs()) {
	    		Log.e(LOG_TAG, "Failed to create directory : " + cacheFile.getParent());                
	        }
	        tempPath = cacheFile.getAbsolutePath() + ".tmp";

	        tempPath = tempPath.replace('?','_');
	        
	        // don't overwrite existing temp file
		    File temp = new File(tempPath);
		    while (temp.exists()) {
		    	tempPath += "1";
		    	temp = new File(tempPath);
		    }
		    // create the file so that the name is reserved
		    try {
				temp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
	    
	    return tempPath;
	}
	
    private Bitmap loadBitmapFromFile(File file, boolean decryptImg) {
    	// Scales the decode to the requested width and height.
    	return decodeFile(file, decryptImg, requestedWidth, requestedHeight);
    }
    
	/* Decodes the image and scales it to reduce memory consumption */
    private Bitmap decodeFile(File file, boolean decryptImg, int width, int height) {    
    	// Decodes in two passes: a bounds-only pass to choose inSampleSize, then a full decode
    	// from a reopened stream. Returns null on cancellation, I/O errors or repeated
    	// out-of-memory failures.
    	InputStream is = null;
        try {    
        	int origHeight = height;
        	int origWidth = width;
        	
        	// has operation been cancelled?
        	if (cancelled)
                return null;
        	
            // A null cipher forces plaintext reading, so callers can always pass true and still
            // read unencrypted files.
            Cipher c = decryptCipher();
	    	if (c == null) 
	    		decryptImg = false;
	    	
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        
	        // If decrypting then we need to create input stream using the cipher
	        if (decryptImg) {
	            is = new CipherInputStream(new FileInputStream(file), c);
	        }
	        else {
	            is = new FileInputStream(file);
	        }
	        
	        // With no positive requested dimension, the image is decoded at full size and no
	        // sample size is set.
	        if (origHeight > 0 || origWidth > 0) {
		        
		        // Limit the request to the maximum size
		        if (maxImageHeight > 0 && maxImageHeight < origHeight) 
		        	origHeight = maxImageHeight;
		        if (maxImageWidth > 0 && maxImageWidth < origWidth)
		        	origWidth = maxImageWidth;
		        		        
		        // Don't decode bitmap, only get original size
		        BitmapFactory.Options bounds = new BitmapFactory.Options();
		        bounds.inJustDecodeBounds = true;
		        // Reading the bounds consumes the stream, which is why the decode below opens a
		        // fresh one.
		        BitmapFactory.decodeStream(is, null, bounds);
		        is.close();
	
		        // Portrait pages are limited by height, others by width
		        int size = origHeight;
		        // Square images count as landscape and are limited by width. If only the other
		        // dimension was requested, size is -1 and no subsampling happens.
		        if (bounds.outHeight <= bounds.outWidth)
		        	size = origWidth;
		        
		        // This decreases memory consumption
		        if (size > 0) {
		        	int scale = 1;
		        	if (bounds.outHeight > size || bounds.outWidth > size) {
		        		// Rounds to the nearest power of two. Example: an image of 2000x1500 with
		        		// size 500 gives log(0.25)/log(0.5) = 2, so scale 4 (500 px). With size
		        		// 800 the exponent is about 1.32, which rounds to 1, so scale 2 (1000 px),
		        		// larger than size.
		        		scale = (int)Math.pow(2, (int)Math.round(Math.log(size / 
		        				(double) Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5)));
		        	}
		        	o.inSampleSize = scale;
		        }
	        } else {
	        	// the decode below opens its own stream
	        	is.close();
	        }

	        try {
	            if (decryptImg) {
	                is = new CipherInputStream(new FileInputStream(file), c);
	            }
	            else {
	                is = new FileInputStream(file);
	            }
		        return BitmapFactory.decodeStream(is, null, o);

	        }
	        catch (OutOfMemoryError e) {
	        	// out of memory
				Log.d(LOG_TAG, "WARNING OutOfMemory, going to gc and try again. ");
		        try {
					is.close();
					// Emptying the shared memory cache frees other bitmaps before the retry.
					bitmapCache.clear();
	                System.gc();
	                
		            if (decryptImg) {
		                is = new CipherInputStream(new FileInputStream(file), c);
		            }
		            else {
		                is = new FileInputStream(file);
		            }
		            return BitmapFactory.decodeStream(is, null, o);
				} 
		        catch (OutOfMemoryError e2) {
		        	try {
						Log.d(LOG_TAG, "WARNING OutOfMemory AGAIN, going to gc and try again with a bigger sample size. ");
				        is.close();
				        bitmapCache.clear();
		                System.gc();
		                
			            if (decryptImg) {
			                is = new CipherInputStream(new FileInputStream(file), c);
			            }
			            else {
			                is = new FileInputStream(file);
			            }
			            // The last attempt doubles the sample size: 4 becomes 8, and an unset 0
			            // becomes 2.
			            o.inSampleSize = Math.max(o.inSampleSize, 1) * 2;
			            return BitmapFactory.decodeStream(is, null, o);		        		
		        	}
		        	catch (OutOfMemoryError e3) {
		        		// give up
						Log.d(LOG_TAG, "WARNING OutOfMemory, giving up on this one. ");
		        		return null;
		        	}
				}

	        }
	    
	    } catch (Exception e) {
	    	// Errors are logged and null is returned; the finally block closes whichever stream
	    	// was opened last.
	    	Log.e(LOG_TAG, StackTraces.getStackTraceString(e));
	    	Log.d(LOG_TAG, "Error reading cache file ");
	    } finally {
	    	if (is != null) {
	    		try {
	    			is.close();
	    		}
	    		catch (IOException ex) {
	    			
	    		}
	    	}
	    }
	    return null;
    }

    
    
    /**
     * Fits width x height inside width2 x height2 while keeping the aspect ratio. Example: 400x300
     * into 200x200 gives ratioX 0.5 and ratioY 0.67, so width is the limit, height2 becomes 150,
     * and the result is 200x150.
     */
    private static Bitmap scaleBitmap(Bitmap b, int width, int height, int width2, int height2) {
		float ratioX = width2 / (float)width;
		float ratioY = height2 / (float)height;
		
		if (ratioX < ratioY) {
			// width is constraint, scale to that
			height2 = (width2* height / width);
			ratioY = height2/ (float)height;
		}
		else {
			width2 = (height2 * width / height);
			ratioX = width2 / (float)width;
		}
		
		return Bitmap.createScaledBitmap(b, (int)Math.floor(ratioX * width), (int)Math.floor(ratioY * height), true);
	}
    
    /**
     * Delivery happens at most once per operation because of the delivered flag. A null bitmap
     * produces a message with the URL and size settings but no payload.
     */
    private void deliverBitmap(Bitmap bitmap) {
    	// has operation been cancelled?
    	if (delivered || cancelled)
    		return;
    	
    	delivered = true;
    	
        // create message for data payload
        Message msg = new Message();
        msg.what = OPERATION_IMAGE;
        Bundle b = new Bundle();
        if (bitmap != null)
        	b.putParcelable(MessageHandler.payloadKey, bitmap);
        b.putString(MessageHandler.urlKey, url);
        b.putInt(BitmapMerger.MAX_WIDTH_KEY, requestedWidth);
        b.putInt(BitmapMerger.MAX_HEIGHT_KEY, requestedHeight);
        b.putBoolean(BitmapMerger.USE_IMAGE_CACHE_KEY, useCache);
        msg.setData(b);
        if (handler != null)
        	handler.sendMessage(msg);
    }
    
    /**
     * Before reporting failure, it tries to decode an existing cache file with decryption and
     * delivers that bitmap instead. delivered is set only when the failure message is really sent.
     */
    private void deliverError(String error) {
    	// has operation been cancelled?
    	if (delivered || cancelled)
    		return;
    	
    	// See if we can recover, look in the cache
    	if (cachePath != null) {
			File f = new File(cachePath);
			Bitmap bitmap = null;
			if (f.exists()) {
		    	bitmap = loadBitmapFromFile(f, true);
		    	if (bitmap != null) {
		    		deliverBitmap(bitmap);
		    		return;
		    	}
			}
    	}

    	delivered = true;
    	
        // create message for data payload
        Message msg = new Message();
        // what is OPERATION_IMAGE for both outcomes. Only this path sets a status: statusFailure.
        msg.what = OPERATION_IMAGE;
        Bundle b = new Bundle();
        b.putString(MessageHandler.urlKey, url);
        b.putInt(MessageHandler.statusKey, MessageHandler.statusFailure);
        b.putString(MessageHandler.errorKey, error);
        msg.setData(b);
        if (handler != null)
        	handler.sendMessage(msg);
    }

    /**
     * Same mapping as getTempFilePath, but under getCacheDirectory, with no .tmp suffix and no
     * uniqueness loop, so the same URL always yields the same path. It may create the parent
     * directory as a side effect.
     */
    public static String getCachePath(String url) {
		String cachePath = url;
	    
		try {
		    URL u = new URL(url);
	        String path = u.getFile();
	        File cache = getCacheDirectory(LorsaviaApplication.getAppContext());
	        File cacheFile = new File(cache, path);
	        File parent = cacheFile.getParentFile(); 
	        
	        if (!parent.exists() && !parent.mkdirs()) {
	    		Log.e(LOG_TAG, "Failed to create directory : " + cacheFile.getParent());                
	        }
	        cachePath = cacheFile.getAbsolutePath();

	        cachePath = cachePath.replace('?','_');
		}
		catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
	    
	    return cachePath;
	}
	
    /**
     * Chooses the cache directory. Writable external storage uses getExternalFilesDir(null) when
     * available, otherwise the external storage root. Read-only or missing external storage falls
     * back to the internal files directory.
     */
    protected static File getCacheDirectory(Context context) {
        File cacheDir = null;
        boolean externalStorageAvailable;
        boolean externalStorageWriteable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }
        
        // Read-only media also takes the else branch, because both flags must be true.
        if (externalStorageAvailable && externalStorageWriteable) {
            // is the method available?
        	if (null != getExternalFilesDirMethod) {
	            try {
	            	cacheDir = (File)getExternalFilesDirMethod.invoke(context, new Object[] { null });
	            	if (cacheDir != null) {
	            		return cacheDir;
	            	}
	            }
	        	catch (Exception ex) {
	                ex.printStackTrace();
	            }
        	}
            
            // Not supported using old method
            cacheDir = Environment.getExternalStorageDirectory();
        }
        else {
        	cacheDir = context.getFilesDir();
        }
        
        return cacheDir;
    }
    
	/**
	 * Empties only the in-memory cache; files on disk are kept.
	 */
	public static void clearCache() {
		bitmapCache.clear();
	}

	/**
	 * Folds the bitmaps left to right: the first one is kept as is, and each following one is
	 * joined onto the result so far. Half of width is passed because joinBitmaps doubles it. An
	 * empty collection yields null, and an exception returns whatever was combined so far.
	 */
	public static Bitmap combineBitmaps(Collection<Bitmap> values, int width, int height) {
		// Combine the bitmaps
		Bitmap image = null;
		try {
			Iterator<Bitmap> iterator = values.iterator();
			while (iterator.hasNext()) {

				Bitmap b2 = iterator.next();				
				if (image == null) {
					// get first issue in set
					image = b2;
				}
				else {				
					// Combine the images side by side
					image = joinBitmaps(image, b2, width / 2, height);
				}
			}
		}
		catch (Exception ex) { 
			ex.printStackTrace();
		}
		return image;
	}

	/**
	 * Example: b1 is 100x200, b2 is 150x180, width is 300 and height2 is 300. This gives w 600 and
	 * height 200. The desired ratio is 2 and the current ratio is 3, so height becomes 300. Then
	 * left is 175 and top is 50, and b2 is drawn at x 275.
	 */
	public static Bitmap joinBitmaps(Bitmap b1, Bitmap b2, int width, int height2) {
    
	    /*
	     * Find desired height and width
	     */
	    int h = Math.max(b1.getHeight(), b2.getHeight()); // get maximum height of bitmaps to not lose quality
		int w1 = b1.getWidth();
		int w2 = b2.getWidth();
	    // The canvas is at least twice width wide, so narrow pairs are padded rather than
	    // stretched.
	    int w = Math.max(w1 + w2, width * 2); // get maximum width of sum of two bitmaps to not lose quality
		int h1 = b1.getHeight();
		int h2 = b2.getHeight();
	    int height = Math.max(h1, h2); // maximum of both heights
			                
	    // Adjust width, height to match desired aspect ratio with same resolution
	    double desiredRatio = width * 2 / (double)height2;
	    double currRatio = w / (double) height;
	    // Only one dimension grows to reach the desired ratio, so neither bitmap is downscaled.
	    if (currRatio != desiredRatio) {
	    	if (currRatio < desiredRatio) {
	    		w = (int) (height * desiredRatio);
	    	}
	    	else {
	    		height = (int) ((1 / desiredRatio) * w);
	    	}
	    }
	    
	    // Center images
	    float left = Math.max((w - w1 - w2) / 2, 0);
	    // Both bitmaps share the same top offset, computed from the taller one, so the shorter one
	    // is aligned to its top and not centered on its own.
	    float top = Math.max((height - h) / 2, 0);

	    // Create bitmap then draw both images into it
	    Bitmap joinedBitmap = null;
	    try {
	    	// ARGB_8888 uses four bytes per pixel, so a 600x300 canvas needs about 720,000 bytes.
	    	joinedBitmap = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
	    }
	    catch (OutOfMemoryError e) {
	    	Log.d(LOG_TAG, "WARNING OutOfMemory, going to gc and try again. ");
	    	// Clear the cache and try again
	    	bitmapCache.clear();
	    	System.gc();
	    	System.gc();
	    	try {
	    		joinedBitmap = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
	    	}
	    	catch (OutOfMemoryError e2) {
	    		Log.e(LOG_TAG, "ERROR:  OutOfMemory again, giving up on this one");
	    		Log.e(LOG_TAG, StackTraces.getStackTraceString(e));
	    		return null;
	    	}
	    }

	    Canvas c = new Canvas(joinedBitmap);
	    c.drawBitmap(b1, left, top, null);
	    c.drawBitmap(b2, w1 + left, top, null);    
	    
		return joinedBitmap;
	}

	/**
	 * The key is the cache path followed by the width and height digits with no separator. For
	 * example, path /x/a.jpg with 200 and 300 gives /x/a.jpg200300.
	 */
	public static String cacheKey(String url, LorsaviaService service, int width, int height) {
		return getCachePath(url) + width + height ;
	}

	public static Bitmap getCachedBitmap(String url, LorsaviaService service, int width, int height) {
		String key = cacheKey(url, service, width, height);
		return bitmapCache.get(key);
	}

	public static void removeCachedBitmap(String url, LorsaviaService service, int width, int height) {
		String key = cacheKey(url, service, width, height);
		bitmapCache.remove(key);
	}

	// returns true if a bitmap for the url and size is in the memory cache
	public static boolean isCached(String key, LorsaviaService service, Bitmap bitmap, int width, int height) {
		if (key == null)
			return false;
		key = cacheKey(key, service, width, height);
		bitmap = bitmapCache.lookup(key, false);
		return bitmap != null;
	}

	@Override
	public HttpPost createPostRequest() {
		// This operation builds no POST request and always returns null.
		Log.e(LOG_TAG, "HttpPost not implemented");
		return null;
	}
	
}
