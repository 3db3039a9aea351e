package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WebImageView extends ImageView {
	private String mIconUrl = null;
	/**
	 * The callback listener, register to WebImageManager, 
	 * when downloaded, it will callback
	 */
	private WebImageManager.OnLoadListener mListener = new WebImageManager.OnLoadListener() {
		@Override
		public void onLoaded(String data, Bitmap bitmap) {
			// The view may have moved to another url since registering; bitmaps for the old url
			// are ignored.
			if (mIconUrl.equals(data) && bitmap != null) {
				setImageBitmap(bitmap);
			}
		}
	};

	public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(String url) {
    	setData(url, false);
    }

	/**
	 * Set data will download the icon from cloud or disk cache
	 *
	 * @param url
	 * @param bForceUpdate - Force update means it will download the icon again
	 */
    public void setData(String url, boolean bForceUpdate) {
    	// Cleared so the previous url's image does not show while the new one loads.
    	setImageBitmap(null);	// Clear the image first, before the new url's bitmap is loaded
    	mIconUrl = url;
    	// A cached bitmap is delivered inside this call, so mIconUrl must be set first or the url
    	// check would reject it.
    	WebImageManager.getInstance().load(mIconUrl, mListener, bForceUpdate);
    }

	/**
	 * Set data will download the icon from cloud or disk cache
	 * This is like set data, but set a default image
	 */
	public void setData(String url, boolean bForceUpdate, int defaultImage) {
		// Shown until loading finishes; a cached bitmap replaces it during the load call.
		setImageResource(defaultImage);
		mIconUrl = url;
		WebImageManager.getInstance().load(url, mListener, bForceUpdate);

	}

	public String getIconUrl(){
    	return mIconUrl;
	}
}
