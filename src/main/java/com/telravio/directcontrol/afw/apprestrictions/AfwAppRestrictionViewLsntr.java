/*
 * Shows a read-only dialog, opened from a preference click, that lists the stored restriction
 * key/value pairs for one app and colors in red the keys that failed to apply. The constructor
 * parses the restrictions JSON into Data rows, leaving out "hidden" entries, and parses the error
 * JSON that provides the highlighted keys. onPreferenceClick builds the dialog only while
 * mAlertDialog is null, and the OK button clears that field so the dialog can be opened again.
 * RestrictionAdapter supplies the rows from mRestrictionsLst.
 */
package com.telravio.directcontrol.afw.apprestrictions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom listener to show afw app restriction list
 */
public class AfwAppRestrictionViewLsntr extends AbstractDialogPreference {
	private static final String TAG = "AfwAppRestrictionViewLsntr";
	Context mContext;
	List<Data> mRestrictionsLst = new ArrayList<>();
	String mTitle = null;
    JSONObject mRestrictionError = null;

	/**
	 * An empty or unparsable err leaves mRestrictionError null, and then no row is highlighted.
	 */
	public AfwAppRestrictionViewLsntr(String jsonStr, Context context, String title, String err) {
		mContext = context;
        mRestrictionsLst = convertToListData(jsonStr);
        if(StringUtils.isNotEmpty(err)) {
            try {
                mRestrictionError = new JSONObject(err);
            } catch (JSONException e) {
                LogUtil.warning(TAG, "Could not convert error list" + err);
            }
        }
		mTitle = title;
	}

    /**
     * On a parse error the rows collected so far are returned, so bad input yields a partial or
     * empty list rather than an exception.
     */
    private List<Data> convertToListData(String appRestrictionLst) {
		List<Data> restrictionsLst = new ArrayList<>();
        try {
            JSONObject completeLst = new JSONObject(appRestrictionLst);
            Iterator<String> keys = completeLst.keys();
            while (keys.hasNext()) {
                Data data = new Data();
				data.key = keys.next();
				JSONObject eachRestriction = completeLst.optJSONObject(data.key);
				// Entries whose value is not a JSON object, and entries with Type "hidden", are
				// left out of the list.
				if(eachRestriction != null && !StringUtils.equals(eachRestriction.optString("Type", ""), "hidden")) {
					data.value = eachRestriction.optString("Value", "");
					restrictionsLst.add(data);
				}
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, "Error converting to jsonObject:" + appRestrictionLst);
			LogUtil.error(TAG, e.getMessage());
        }
		return restrictionsLst;
	}

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Prevents a second dialog while one is showing; the dialog is not cancelable, so only OK
        // resets mAlertDialog.
        if (mAlertDialog == null) {
            doOnClick();
        }
        return false;
    }

    private void doOnClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(mTitle);
        builder.setCancelable(false);

		// The item listener is null, so tapping a row does nothing.
		builder.setAdapter(new RestrictionAdapter(), null);

        builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mAlertDialog = null;
            }
        });

        mAlertDialog = builder.create();
        mAlertDialog.show();

    }
	class RestrictionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRestrictionsLst.size();
		}

		@Override
		public Object getItem(int position) {
			return mRestrictionsLst.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.afw_app_restriction_layout,null);
				// The default text colors are saved as view tags when the row is inflated, so a
				// recycled row that was painted red can be restored below.
				TextView keyView = (TextView)convertView.findViewById(R.id.restrictionKey);
				keyView.setTag(keyView.getTextColors());
				TextView valueView = (TextView)convertView.findViewById(R.id.restrictionValue);
				valueView.setTag(valueView.getTextColors());
			}

			Data data = mRestrictionsLst.get(position);
			TextView rstrKey = (TextView)convertView.findViewById(R.id.restrictionKey);
			rstrKey.setText(data.key);
			TextView rstrValue = (TextView)convertView.findViewById(R.id.restrictionValue);
			rstrValue.setText(data.value);
            // Highlight restrictions that could not be applied
			if(mRestrictionError != null && mRestrictionError.has(data.key)) {
				rstrKey.setTextColor(mContext.getResources().getColor(R.color.red));
                rstrValue.setTextColor(mContext.getResources().getColor(R.color.red));
			} else {
				rstrKey.setTextColor((ColorStateList) rstrKey.getTag());
				rstrValue.setTextColor((ColorStateList) rstrValue.getTag());
			}
			return convertView;
		}
	}

	private class Data {
		public String key;
		public String value;
	}
}
