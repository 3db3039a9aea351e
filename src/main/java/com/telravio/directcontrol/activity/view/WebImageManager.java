/*
 * Turns image keys, either http URLs or base64 data strings, into Bitmaps through one shared
 * instance, checking an in-memory map, then the disk cache in FileCachManager, then a background
 * fetch. load and prefetch push keys that have no usable bitmap onto mDataQueue and call
 * checkAndRunTask, which keeps up to four LoadImageTask instances running. Each task fetches or
 * decodes off the main thread, then in onPostExecute stores the result in both caches, notifies
 * and drops the listeners registered for its key, and calls checkAndRunTask again to drain the
 * queue.
 */
package com.telravio.directcontrol.activity.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.activity.FileCachManager;
import com.dd.plist.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Web Image manager can manage the icon download and cache and notify all the views
 * (for the same icon url) to refresh.
 */
public final class WebImageManager {
	private static final int MAX_CACHED_SIZE = 2000;
    public static final int PREFETCH_PAGE = 3;
    /**
     * Three pages of twenty, so 60.
     */
    public static final int PREFETCH_INIT_COUNT = PREFETCH_PAGE * 20;
    private static final String TAG = "WebImageManager";

	public interface OnLoadListener {
		void onLoaded(String data, Bitmap bitmap);
	}

	static private WebImageManager sInstance = null;

	/**
	 * load appends at the tail and prefetch inserts at the head, while checkAndRunTask takes from
	 * the tail, so the most recent load is served first and prefetches wait until every queued
	 * load has started.
	 */
	private LinkedList<String> mDataQueue = new LinkedList<String>();
	/**
	 * Tasks started and not yet finished; its size is what caps concurrency at TASK_POOL_SIZE.
	 */
	private HashSet<LoadImageTask> mRunningTasks = new HashSet<>();
	/**
	 * Listeners waiting on each key, guarded by its own lock; a key's list is removed once its
	 * task finishes.
	 */
	private HashMap<String, List<OnLoadListener>> mListenerMap = new HashMap<String, List<OnLoadListener>>();

	/**
	 * Store the downloaded icon as bitmap
	 */
	private HashMap<String, Bitmap> mCachedImage = new HashMap<>();

    /**
	 * Store the key for above mCachedImage, if the cache is full, remove the most old data
	 */
	private LinkedList<String> mCachedQueue = new LinkedList<>();

	private static final int TASK_POOL_SIZE = 4;
    /**
     * Pixel-count threshold: decoding picks the smallest integer sample size that brings width
     * times height divided by its square to this value or below.
     */
    private static final int MAX_IMAGE_SIZE = 1200000;	// The max resolution for one photo

	/**
	 * Downloads or decodes one icon in the background
	 */
	class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Either a URL starting with "http" or a data string whose base64 payload follows the
		 * first comma.
		 */
		private String mData;

        public LoadImageTask(String data) {
			mData = data;
		}
		
		@Override
		protected void onPreExecute () {
			LogUtil.info(TAG, "Load image for " + mData);
		}

		@Override
        protected Bitmap doInBackground(Void... params) {
            try {
                if (mData.startsWith("http")) {
                    TelravioRestService restService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
                    byte[] iconData = restService.getIcon(mData);
                    LogUtil.info(TAG, "Image for " + mData + " downloaded. Size=" + iconData.length);
                    return decodeBitmapFromBytes(iconData);
                } else {
                    LogUtil.debug(TAG, "Image decoded from base 64 string.");
                    // Since the base 64 string has prefix, we should trim it to just
                    // keep the base64 string.
                    byte[] data = Base64.decode(mData.substring(mData.indexOf(",") + 1));
                    return decodeBitmapFromBytes(data);
                }
            } catch (TelravioHttpException e) {
                // Failures fall through to return null; onPostExecute then uses whatever the
                // memory cache held for the key.
                LogUtil.warning(TAG, "Unable to download icon. StatusCode = "
                        + e.getStatusCode() + ", Reason = " + e.getMessage(), e);
            } catch (Exception e) {
                LogUtil.error(TAG, e);
            } catch (OutOfMemoryError e) {
                LogUtil.error(TAG, "Out of memory during decoding image.", e);
                System.gc();
            }
            return null;
        }

        @Override
		protected void onPostExecute(Bitmap result) {
			// Try to cache file, this is a must before return result, 
			// since the caller will use either return object or query
			// to get the image for this id, if this call back return 
			// before cache, will cause null object
			if (result == null) {
				// After a failed forced refresh this keeps the earlier bitmap, so listeners still
				// receive it.
				result = mCachedImage.get(mData);
			}
			FileCachManager.addFile(TelravioApplication.getAppInstance().getApplicationContext(), mData, result);
			mCachedImage.put(mData, result);
			mCachedQueue.add(mData);
			// Each insert past the limit evicts the key queued earliest; with a limit of 2000, the
			// 2001st insert evicts the first.
			if(mCachedImage.size() > MAX_CACHED_SIZE) {
			    String id = mCachedQueue.poll();
			    LogUtil.warning(TAG, "onPostExecute: Image cache exceeded. Removing " + id);
			    mCachedImage.remove(id);
            }
			synchronized (mListenerMap) {
				List<OnLoadListener> list = mListenerMap.get(mData);
				if (list != null) {
					for (OnLoadListener listener : list) {
						if (listener != null) {
							listener.onLoaded(mData, result);
						}
					}
				}
				// The slot must be freed before checkAndRunTask runs below, or the queue would not
				// advance.
				mRunningTasks.remove(this);
				// A later load of the same key must register its listener again.
				mListenerMap.remove(mData);
			}

			checkAndRunTask();
		}

        private Bitmap decodeBitmapFromBytes(byte[] data) {
        	BitmapFactory.Options opt = new BitmapFactory.Options();
        	// First pass fills only outWidth and outHeight, without allocating pixels.
        	opt.inJustDecodeBounds = true;
        	BitmapFactory.decodeByteArray(data, 0, data.length, opt);

        	// Try to get the reasonable sample size for it
        	int scale = 1;
        	// For a 3000 by 2000 image (6,000,000 pixels), scale 2 gives 1,500,000, still above
        	// the limit, and scale 3 gives 666,667, so inSampleSize becomes 3.
        	while((opt.outWidth * opt.outHeight * (1.0 / Math.pow(scale, 2))) > MAX_IMAGE_SIZE) {
        		scale++;
        	}
        	opt.inJustDecodeBounds = false;
        	opt.inSampleSize = scale;
        	Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        	return bitmap;
        }
    }

	private WebImageManager() {
	}

	/**
	 * Created lazily on the first call.
	 */
	public static WebImageManager getInstance() {
		if (sInstance == null) {
			sInstance = new WebImageManager();
		}
		return sInstance;
	}
	
	/**
	 * Warms the caches without registering a listener; nothing is queued when memory holds a
	 * non-null bitmap or the disk cache has the file, and a disk hit is not copied into memory.
	 */
	public void prefetch(String data) {
		if (mCachedImage.containsKey(data)) {
			// In cache, query the cache content, if the content is null
			// means no data, so start to load
			Bitmap bitmap = mCachedImage.get(data); 
			if(bitmap == null) {
			    // The contains check keeps prefetch from queuing a key twice; load does not check.
			    if(!mDataQueue.contains(data)) {
                    mDataQueue.addFirst(data);
                }
			    checkAndRunTask();
			}
		} else {
			// Not in cache
			if(FileCachManager.queryFile(TelravioApplication.getAppInstance().getApplicationContext(), data) == null) {
				// File not exists, need to download it
				if(!mDataQueue.contains(data)) {
                    mDataQueue.addFirst(data);
                }
                checkAndRunTask();
			}
		}
	}

	public void load(String data, OnLoadListener listener) {
		load(data, listener, false);
	}

	/**
	 * A cached or disk bitmap reaches the listener at once; with forceUpdate the same listener is
	 * registered again and called a second time when the fresh download finishes.
	 */
	public void load(String data, OnLoadListener listener, boolean forceUpdate) {
		Bitmap bitmap = null;
		if (mCachedImage.containsKey(data)) {
			bitmap = mCachedImage.get(data);
            if (listener != null && bitmap != null) {
                // Notify directly when the bitmap is already cached
                listener.onLoaded(data, bitmap);
            }
			if((bitmap == null) || forceUpdate) {
			    LogUtil.debug(TAG, "load: Adding " + data);
                putOnLoadListener(data, listener);
                mDataQueue.add(data);
                checkAndRunTask();
            }
		} else {
			bitmap =  FileCachManager.queryFile(TelravioApplication.getAppInstance().getApplicationContext(), data);
			if(bitmap != null) {
				if (listener != null) {
					listener.onLoaded(data, bitmap);
				}
				mCachedImage.put(data, bitmap);
				mCachedQueue.add(data);
				if (mCachedImage.size() > MAX_CACHED_SIZE) {
					// Same oldest-first eviction as in onPostExecute.
					mCachedImage.remove(mCachedQueue.poll());
				}
				if (forceUpdate) {
                    putOnLoadListener(data, listener);
                    mDataQueue.add(data);
                    checkAndRunTask();
				}
			} else {
			    LogUtil.debug(TAG, "load(2): Adding " + data);
                putOnLoadListener(data, listener);
                mDataQueue.add(data);
                checkAndRunTask();
			}
		}
	}
	
	private void checkAndRunTask() {
	    LogUtil.info(TAG, "checkAndRunTask: Task size : " + mRunningTasks.size() + ", Data Queue size : " + mDataQueue.size() );
        // Starts tasks until four are running or the queue is empty; extra keys wait for a
        // finishing task to call this again.
        while (mRunningTasks.size() < TASK_POOL_SIZE && mDataQueue.size() > 0) {
            String url = mDataQueue.pollLast();
            LogUtil.info(TAG, "checkAndRunTask: Adding new task. Url = " + url);
            LoadImageTask task = new LoadImageTask(url);
            mRunningTasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}

	/**
	 * Null listeners may be stored here; onPostExecute skips them when notifying.
	 */
	private void putOnLoadListener(String data, OnLoadListener listener) {
		synchronized (mListenerMap) {
			List<OnLoadListener> list = mListenerMap.get(data);
			if (list == null) {
				List<OnLoadListener> entry = new ArrayList<OnLoadListener>();
				entry.add(listener);
				mListenerMap.put(data, entry);
			} else {
				mListenerMap.get(data).add(listener);
			}
		}
	}

	/**
	 * Reads memory, then disk, without putting the disk result into memory and without starting a
	 * download, so it returns null for keys not yet fetched.
	 */
	public Bitmap getImage(String appIcon) {
		Bitmap bitmap = null;
		if (mCachedImage.containsKey(appIcon)) {
			bitmap = mCachedImage.get(appIcon);
		}
		if(bitmap == null) {
			bitmap = FileCachManager.queryFile(TelravioApplication.getAppInstance(), appIcon);
		}
		return bitmap;
	}
}
