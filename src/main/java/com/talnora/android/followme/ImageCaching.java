/*
 * Keeps a disk cache of images fetched over HTTP, keyed by their URL. Callers queue URLs with
 * cacheURL or cacheHighPriorityURL, and one background thread, started on first use, drains the
 * queue. It writes each download into the app's files directory under a name built from the URL's
 * MD5 and records the URL-to-file mapping in a table saved to ImageCache.obj. It then calls any
 * delegates waiting on that URL. Lookups check bundled assets under "cache/" first, then the
 * table, and either queue a download and return null or download on the calling thread when
 * waitIfNeeded is set. addDelegate and deleteImage use the tables without calling initialize, so
 * an earlier call must have set them up.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class ImageCaching {

	/**
	 * Set once by initialize from the context's files directory; every downloaded file lives here.
	 */
	private static File downloadsPath;
	private static File persistentCacheFile;
	/**
	 * Maps each downloaded URL to its file name inside downloadsPath, loaded from and saved to
	 * persistentCacheFile.
	 */
	private static Hashtable<String, String> downloadedUrls;
	/**
	 * Pending URLs, taken from index 0; also the monitor the background thread waits on.
	 */
	private static ArrayList<String> urlsToCache;
	/**
	 * Delegates still waiting per URL; the entry is dropped after they are notified or the
	 * download fails.
	 */
	private static Hashtable<String, ArrayList<Delegate>> downloadingDelegates;
	
	/**
	 * Created and started at most once and never stopped.
	 */
	private static Thread backgroundThread;
	
	/**
	 * Called on whichever thread ran the download, after the file is written and recorded.
	 */
	public interface Delegate {
		public void imageCached(String url);
	}

	public static synchronized void cacheURL(Context context, String url, Delegate delegate) {
        cacheURL(context, url, delegate, false);
	}
	
	public static synchronized void cacheHighPriorityURL(Context context, String url, Delegate delegate) {
        cacheURL(context, url, delegate, true);
	}
	
	/**
	 * A delegate is registered only when the URL is neither a bundled asset nor already
	 * downloaded, so in those cases it is never called back.
	 */
	private static synchronized void cacheURL(Context context, String url, Delegate delegate, boolean priority){
        initialize(context);

        // Don't download it if it's already in the assets folder.
        try {
            String fileName = fileNameFromURL(url);
            // open throws when the asset is absent, so this returns only for bundled images.
            InputStream is = context.getAssets().open("cache/" + fileName);
            if (is != null) {
                return;
            }
        } catch (Exception e) {
            // Don't care, not found in assets folder.
        }

        if (downloadedUrls.get(url) == null) {
            if (priority) urlsToCache.add(0, url);
            else urlsToCache.add(url);
            try {
                // notify needs the urlsToCache monitor; it wakes the background thread if it is
                // waiting.
                synchronized(urlsToCache) {
                    urlsToCache.notify();
                }
            } catch (Exception e) {}

            if (delegate != null){
                ArrayList<Delegate> delegates = downloadingDelegates.get(url);
                if (delegates == null) {
                    delegates = new ArrayList<Delegate>();
                    downloadingDelegates.put(url, delegates);
                }
                delegates.add(delegate);
            }

            fireBackgroundThread();
        }
	}
	
	public static void addDelegate(Delegate delegate, String url) {
		ArrayList<Delegate> delegates = downloadingDelegates.get(url);
		if (delegates == null) {
			delegates = new ArrayList<Delegate>();
			downloadingDelegates.put(url, delegates);
		}
		delegates.add(delegate);
	}
	
	/**
	 * The worker drains the queue, then waits; the emptiness check is repeated inside the lock so
	 * a URL added before the wait starts is not missed, and the outer loop absorbs wakeups that
	 * find nothing queued.
	 */
	static synchronized void fireBackgroundThread() {
		if (backgroundThread == null) {
			backgroundThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (true) {
						downloadQueuedImages();
						while (urlsToCache.isEmpty()) {
							try {
								synchronized(urlsToCache) {
									if (urlsToCache.isEmpty()) urlsToCache.wait();
								}
							} catch (Exception e) {}
						}
					}
				}
				
			});
			backgroundThread.start();
		}
	}

	/**
	 * Synchronized on the class, the same lock cacheURL holds while adding, so insertion and
	 * removal never interleave.
	 */
	private static synchronized String dequeueURL() {
		String url = null;
		if (urlsToCache.size() > 0) {
			url = urlsToCache.get(0);
			urlsToCache.remove(0);
		}
		return url;
	}
	
	/**
	 * Builds 32 lowercase hex characters from the 16 digest bytes, padding single digits, e.g.
	 * byte 0x0a becomes "0a"; returns null if hashing throws.
	 */
	private static String computeMD5(String input){
		String md5 = null;
		try {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.reset();
		digest.update(input.getBytes());
		byte[] hash = digest.digest();
		int len = hash.length;
		StringBuffer sb = new StringBuffer(len << 1);
		for (int i = 0; i < len; i++) {
		String hex = Integer.toHexString(hash[i] & 0xff);
		if (hex.length() == 1) {
		sb.append('0');
		}
		sb.append(hex);
		}
		md5 = sb.toString();
		} catch (Exception e) {}
		return md5;
	}

	/**
	 * Runs until dequeueURL returns null, then returns to the worker loop to wait.
	 */
	private static void downloadQueuedImages() {
		String url = null;
		while((url = dequeueURL()) != null) {
			downloadImage(url);
		}
	}

	/**
	 * The name is the MD5 of the URL, a dot, then the text after the last dot or slash, whichever
	 * is later, with '?' removed. For example, "pic.png" gives "png", but "pic.png?v=2" gives
	 * "pngv=2" and "pic?id=3" gives "picid=3".
	 */
	private static String fileNameFromURL(String url) {
		// With no '.' or '/' both indexes are -1, so the max plus one is 0 and the whole URL
		// becomes the extension.
		String extension = url.substring(Math.max(url.lastIndexOf("."), url.lastIndexOf("/")) + 1);
		extension = extension.replaceAll("\\?", "");
		String fileName = computeMD5(url);
		fileName += "." + extension;
		return fileName;
	}

	/**
	 * Returns the stored file name or null. The file is written before the table entry is added,
	 * and delegates are notified after it, so a callback that looks up the URL finds its file; the
	 * table is saved after every success.
	 */
	private static String downloadImage(String url) {
		String fileName = null;
		try {
			byte[] data = downloadURL(url);
			if (data != null) {
				File localFile = new File(downloadsPath, fileNameFromURL(url));
				localFile.createNewFile();
				OutputStream out = new FileOutputStream(localFile);
				out.write(data);
				out.close();
				addFileToCache(url, localFile.getName());
				notifyDelegatesOfURL(url);
				writeToDisk();
				fileName = localFile.getName();
			} else {
				// On a failed download the waiting delegates are dropped without being called.
				removeDelegatesOfURL(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}
	
	private static synchronized void addFileToCache(String url, String localFile) {
		downloadedUrls.put(url, localFile);
	}
	
	private static synchronized void notifyDelegatesOfURL(String url) {
		ArrayList<Delegate> delegates = downloadingDelegates.get(url);
		if (delegates != null) {
			for (Delegate delegate: delegates) {
				delegate.imageCached(url);
			}
			downloadingDelegates.remove(url);
		}
	}

	private static synchronized void removeDelegatesOfURL(String url) {
		downloadingDelegates.remove(url);
	}
	
	/**
	 * Removes the delegate from every URL's list, so it gets no later callbacks.
	 */
	static synchronized void removeDelegate(Delegate delegate) {
		for (ArrayList<Delegate> delegates: downloadingDelegates.values()) {
			delegates.remove(delegate);
		}
	}
	
	private static synchronized String fileFromCache(String url) {
		return downloadedUrls.get(url);
	}

	/**
	 * With waitIfNeeded false an uncached URL is queued and null returned; with true it is
	 * downloaded on the calling thread, which blocks on the network.
	 */
	public static Bitmap imageForURL(final Context context, final String urlToDisplay, final boolean waitIfNeeded) {
		if (urlToDisplay == null || urlToDisplay.length() == 0) return null;

        initialize(context);
        Bitmap localBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true; 
        try {
            String fileName = fileNameFromURL(urlToDisplay);
            InputStream is = context.getAssets().open("cache/" + fileName);
            localBitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) { e.fillInStackTrace(); 

            // Everything below runs inside the catch, so only when opening or decoding the bundled
            // asset threw.
            String localFile = fileFromCache(urlToDisplay);
            if (localFile == null) {
                if (!waitIfNeeded) {
                    cacheURL(context, urlToDisplay, null);
                    return null;
                }
                localFile = downloadImage(urlToDisplay);
                if (localFile == null) {
                    return null;
                }
            }
            try {
                localBitmap = BitmapFactory.decodeFile(new File(downloadsPath, localFile).getAbsolutePath(), options);
            } catch (OutOfMemoryError oom) {
                localBitmap = null;
            }
		}
		
		return localBitmap;
	}

    /**
     * Bundled images get an android_asset URI; others get a file URI from localPathForURL, or null
     * when not yet available.
     */
    static Uri localURLForURL(Context context, String urlToDisplay, boolean waitIfNeeded) {
        if (urlToDisplay == null || urlToDisplay.length() == 0) return null;

        initialize(context);

        // Pre-cached images are in the assets directory
        try {
            String fileName = fileNameFromURL(urlToDisplay);
            InputStream is = context.getAssets().open("cache/" + fileName);
            if (is != null) {
                is.close();
                return Uri.parse("file:///android_asset/cache/" + fileName);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        String localFile = localPathForURL(context, urlToDisplay, waitIfNeeded);
        if (localFile == null) {
            return null;
        }
        return Uri.fromFile(new File(localFile));
    }

    /**
     * The name is used as given, not hashed, and null means no such bundled screen image.
     */
    static Uri screenImageUri(Context context, String url) {
        // Pre-cached images are in the assets directory
        try {
            InputStream is = context.getAssets().open("screens/" + url);
            if (is != null) {
                is.close();
                return Uri.parse("file:///android_asset/screens/" + url);
            }
        } catch (Exception e) {
        }

        return null;
    }

	/**
	 * Same fallback as imageForURL but without the asset check, returning an absolute path.
	 */
	static String localPathForURL(Context context, String urlToDisplay, boolean waitIfNeeded) {
        initialize(context);

        String localFile = fileFromCache(urlToDisplay);
        if (localFile == null) {
            if (!waitIfNeeded) {
                cacheURL(context, urlToDisplay, null);
                return null;
            }
            localFile = downloadImage(urlToDisplay);
            if (localFile == null) {
                return null;
            }
        }
        return new File(downloadsPath, localFile).getAbsolutePath();
	}
	
	/**
	 * Returns null for any non-200 response or any exception; the body is read in 1024-byte chunks
	 * until read returns 0 or less.
	 */
	private static byte[] downloadURL(String url) {
		byte[] toReturn = null;
		try {
			URL remote = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) remote.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			InputStream is = connection.getInputStream();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[1024];
				int read = -1;
				while ((read = is.read(buffer)) > 0) {
					for(int i = 0; i < read; i++) {
						baf.append((char)buffer[i]);
					}
				}
				return baf.toByteArray();
			}
		} catch (Exception e) {}
		return toReturn;
	}

	/**
	 * Each piece of shared state is created only when still null. A missing or unreadable cache
	 * file leaves an empty table, so the cache starts empty.
	 */
	private static synchronized void initialize(Context context) {
		if (downloadsPath == null) {
			downloadsPath = context.getFilesDir();
			persistentCacheFile = context.getFileStreamPath("ImageCache.obj");
			downloadingDelegates = new Hashtable<String, ArrayList<Delegate>>();
		}
		if (urlsToCache == null) {
			urlsToCache = new ArrayList<String>();
		}
		if (downloadedUrls == null) {
			try {
				InputStream fis = new FileInputStream(persistentCacheFile);
				ObjectInputStream ois = new ObjectInputStream(fis);
				Object result = ois.readObject();
				if (result instanceof Hashtable) {
					downloadedUrls = (Hashtable<String, String>)result;
				}
				ois.close();
				fis.close();
			} catch (Exception e) {
				downloadedUrls = new Hashtable<String, String>();
			}
		}
	}
	
	/**
	 * Overwrites the file with the whole table; failures are ignored. Holding the class lock keeps
	 * addFileToCache from changing the table mid-write.
	 */
	private static synchronized void writeToDisk() {
		try {
			OutputStream fos = new FileOutputStream(persistentCacheFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(downloadedUrls);
			oos.close();
			fos.close();
		} catch (Exception e) {}
	}

	/**
	 * True when the bundled asset opens or the table has an entry; whether the file is still on
	 * disk is not checked.
	 */
	public static boolean imageDownloaded(Context context, String urlToDisplay) {
        initialize(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true; 
        try {
            String fileName = fileNameFromURL(urlToDisplay);
            InputStream is = context.getAssets().open("cache/" + fileName);
        } catch (Exception e) {
		
		String localFile = fileFromCache(urlToDisplay);
		if (localFile == null) {
			return false;
		}
            }
		return true;
	}
	
	/**
	 * The removal reaches ImageCache.obj only at the next writeToDisk. deleteFile resolves the
	 * name in the files directory, which is downloadsPath.
	 */
	public static void deleteImage(Context context, String urlString) {
		String localUrl = fileFromCache(urlString);
		downloadedUrls.remove(urlString);
		try{
			context.deleteFile(localUrl);
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	}
}
