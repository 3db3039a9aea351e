/*
 * Loads one page of resources into the shared ResourceItemList, either a server listing or a
 * search by the saved filter, and delivers the merged list to an observer. getResource keeps at
 * most one load task: a request for the same page and filter is ignored, and a different request
 * cancels the running task and starts a new one. When asked, the task first shows rows cached in
 * the database through notifyUI, then fetches from the server. It caches and saves the result, and
 * the main thread receives the final Bundle in onPostExecute. Each Bundle carries ERROR_MESSAGE
 * and RESULT, an ArrayList whose single element is the whole resource list.
 */
package com.telravio.directcontrol.cps;

import android.os.AsyncTask;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnUIThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class CPSResourceLoadController {
	private static final String TAG = "CPSResourceLoadController";

	public static final String RESULT = "RESULT";
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	/**
	 * Page 1 replaces the cached list, and later pages are appended to it.
	 */
	private static final int FIRST_PAGE = 1;
	/**
	 * The task currently loading; onPostExecute resets it to null, but cancellation does not.
	 */
	private CPSResourceLoadTask mTask;
	/**
	 * Static, so every controller shares one observer, and each new controller replaces the
	 * previous one's.
	 */
	private static UpdateResourceObserver mObserver;
	private ResourceItemList mResourceItemList;

	public interface UpdateResourceObserver {
		public void resourceUpdated(final Bundle result);
	}
	
	/**
	 * Called from doInBackground off the main thread, so the callback is queued through
	 * ThreadModule on a Runnable marked RunOnUIThread.
	 */
	private void notifyUI(final Bundle result) {
		LogUtil.debug(TAG,"notifyUI");
		if(mObserver != null) {
			ThreadModule.getInstance().enqueueTask(TelravioApplication.getAppInstance(), new Runnable() {
				@Override
				@RunOnUIThread
				public void run() {
					LogUtil.debug(TAG, "observer is valid, notify it");
					mObserver.resourceUpdated(result);
				}
			});
		}
	}

	public void setTask(CPSResourceLoadTask task) {
		this.mTask = task;
	}

	public CPSResourceLoadController(UpdateResourceObserver observer) {
		this.mObserver = observer;
		mResourceItemList = ResourceItemList.getInstance();
	}

	/**
	 * The filter is read from preferences at call time and compared without regard to case. For
	 * example, if the running task holds page 2 with filter "db", a request for page 2 with "DB"
	 * is ignored, while a request for page 3 cancels that task and starts a new one.
	 */
	public void getResource(int pageNumber, boolean loadDBFirst) {
		LogUtil.debug(TAG, "getResource: " + "pageNumber: " + pageNumber + " loadDBFirst: " + loadDBFirst);
		String currentSearchString = TelravioPreferenceUtils.getString("PREF_APP_FILTER_KEY", null);
		if(mTask != null) {
			//already contain one task
			if(mTask.getPageNumber() == pageNumber && StringUtils.equalsIgnoreCase(currentSearchString, mTask.getFilter())) {
				LogUtil.debug(TAG, "there is already one task for the same purpose ongoing, ignore it");
			} else {
				LogUtil.debug(TAG, "cancel the existing async task and start a new one");
				// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the old
				// task never reports results and never clears mTask.
				mTask.cancel(true);
				mTask = new CPSResourceLoadTask(currentSearchString, pageNumber, loadDBFirst);
				mTask.execute(new Void[0]);
			}
		} else {
			mTask = new CPSResourceLoadTask(currentSearchString, pageNumber, loadDBFirst);
			mTask.execute(new Void[0]);
		}
		LogUtil.debug(TAG,"getResource-end");
	}

	private class CPSResourceLoadTask extends AsyncTask<Void, Void, Bundle> {
		private String mFilter;
		private int mPageNumber;
		private boolean mLoadDBFirst;

		private CPSResourceLoadTask(String filter, int pageNumber, boolean loadDBFirst) {
			this.mFilter = filter;
			this.mPageNumber = pageNumber;
			this.mLoadDBFirst = loadDBFirst;
		}

		public int getPageNumber() {
			return mPageNumber;
		}

		public String getFilter() {
			return mFilter;
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			Bundle result = new Bundle();
			List<ResourceItem> resultResources = null;
			String errorString = null;
			try {
				// The preload pulls the first rows from the database, keeps the current cache if
				// that is empty, and shows the list at once through a copied Bundle. This keeps
				// later puts into result from changing what the observer holds.
				if(mLoadDBFirst) {
					LinkedHashMap<String, ResourceItem> cachedResources = CPSUtils.loadCPSResourcesFromDatabase(CPSUtils.PAGE_PRE_LOAD);
					if(!cachedResources.isEmpty()) {
						mResourceItemList.setResourcesCache(cachedResources);
					}
					resultResources = mResourceItemList.getResourceList();
					if(resultResources != null && !resultResources.isEmpty()) {
						result.putString(ERROR_MESSAGE, errorString);
						ArrayList resourceList = new ArrayList();
						resourceList.add(resultResources);
						result.putParcelableArrayList(RESULT, resourceList);
						notifyUI(new Bundle(result));
					}
				}
				JSONArray cpsResourceList = null;
				if(StringUtils.isNotEmpty(mFilter)) {
					// search actions
					cpsResourceList = CPSUtils.searchCpsResource(mFilter, mPageNumber, CPSUtils.PAGE_SIZE);
				} else {
					cpsResourceList = CPSUtils.getServerList(mPageNumber, CPSUtils.PAGE_SIZE);
				}
				// Search results go to a separate search cache. For the plain listing, page 1
				// empties the database before the whole merged list is saved, so the database
				// matches the cache.
				if(StringUtils.isNotEmpty(mFilter)) {
					if(FIRST_PAGE == mPageNumber) {
						mResourceItemList.setSearchResourcesCache(cpsResourceList);
					} else {
						mResourceItemList.appendSearchResourcesCache(cpsResourceList);
					}
					resultResources = mResourceItemList.getSearchResourceList();
				} else {
					if(FIRST_PAGE == mPageNumber) {
						mResourceItemList.setResourcesCache(cpsResourceList);
						CPSUtils.cleanCpsDB();
					} else {
						mResourceItemList.appendResourcesCache(cpsResourceList);
					}
					CPSUtils.saveToDatabase(mResourceItemList.getResourceList());
					//we should retrive the whole list from cache and pass it to ui later
					resultResources = mResourceItemList.getResourceList();
				}
				LogUtil.debug(TAG, "getCpsResourceList " + cpsResourceList.toString());
			}  catch (TelravioHttpException e) {
				LogUtil.error(TAG, "failed to get the CPS resource with exception: "
						+ e);
				//get the message returned from server side.
				errorString = e.getMessage();
			}catch (IOException e) {
				LogUtil.error(TAG, "failed to get the CPS resource with exception: "
						+ e);
				errorString = TelravioApplication.getAppInstance().getString(
						R.string.cps_network_error);
			} catch (JSONException e) {
				LogUtil.error(TAG, "failed to get the CPS resource with exception: "
						+ e);
				errorString = String
						.format(TelravioApplication.getAppInstance().getString(
								R.string.cps_generic_action_error), TelravioApplication.getAppInstance()
								.getString(R.string.cps_get_resource_list));
			} catch (Exception e) {
				LogUtil.error(TAG, "failed to get the CPS resource with exception: "
						+ e);
			}
			result.putString(ERROR_MESSAGE, errorString);
			ArrayList resourceList = new ArrayList();
			resourceList.add(resultResources);
			result.putParcelableArrayList(RESULT, resourceList);
			return result;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			mObserver.resourceUpdated(result);
			mTask = null;
		}

		@Override
		protected void onCancelled(Bundle result) {
			LogUtil.debug(TAG, "load resource from cloud has been cancelled");
		}
	}

}
