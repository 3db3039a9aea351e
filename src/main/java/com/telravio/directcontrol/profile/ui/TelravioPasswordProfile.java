/*
 * Shows password policies as a list, one row per policy with a title, a summary and an optional
 * status icon, plus a button that opens the system screen for setting a new password. On resume,
 * if the stored STATUS preference is "LOGGED IN SETTINGS", refreshUI rebuilds the rows.
 * initPasswordPolicy first adds the quality row from getPasswordQualityPolicy, then turns each
 * stored SimplePolicyObject into a row map via createHashMap, and PasscodeAdapter binds those maps
 * to views. A local "ACTION_POLICY_UPDATE" broadcast triggers the same rebuild while the screen is
 * resumed, and tapping a row whose policy is not marked applied hands it to PolicyOnClickListener.
 */
package com.telravio.directcontrol.profile.ui;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.passcode.PasscodeManager;
import com.telravio.directcontrol.passcode.PasscodeManagerFactory;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TelravioPasswordProfile extends TelravioFragmentActivity
{
	public static final String TAG = "TelravioPasswordProfile";
	private DBAdapter mAdapter;
	private ListView mListView;
	private Button mPwdSetting;
	private Resources res;
	private LocalBroadcastManager mLocalBroadcastManager;
    private UpdateUIReceiver mUpdateReceiver;
    private IntentFilter  mUpdateFilter;
	private PasscodeManager mPasscodeManager;

    private PasscodeAdapter mListAdapter;
	/**
	 * Keys shared by createHashMap, which fills each row map, and PasscodeAdapter.getView, which
	 * reads them back; ICON holds an int drawable id where 0 means no icon.
	 */
	public static final String ICON = "icon";
	public static final String TITLE = "title";
	public static final String SUMMARY = "summary";
	public static final String OBJECT = "object";
	/**
	 * Divisors that turn millisecond values into whole minutes and days: 60,000 and 86,400,000,
	 * the latter still within int range.
	 */
	private static final int MILLISECOND_TO_MINUTE = 60 *1000;
	private static final int MILLISECOND_TO_DAY = 60 * 60 *24 *1000;

	public TelravioPasswordProfile()
	{
		addBehavior(1);
		addBehavior(5);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_password_detail_activity);
		initToolBar();

		if(getSupportActionBar() != null){
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.policy_password_title));
		}
		// Filter and receiver are created once here but registered only in onResume and
		// unregistered in onPause, so updates arrive only while the screen is resumed.
		mUpdateFilter = new IntentFilter();
		mUpdateFilter.addAction("ACTION_POLICY_UPDATE");
        mUpdateReceiver = new UpdateUIReceiver();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		mPasscodeManager = PasscodeManagerFactory.getPasscodeManager();
		
		mAdapter = DBAdapter.getDBInstance();
		res = this.getResources();
		mListView = (ListView)findViewById(R.id.password_listview);
		mPwdSetting = (Button)findViewById(R.id.password_setting);
		// Launches the platform's set-new-password screen; SINGLE_TOP reuses an instance already
		// at the top of the task and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
		mPwdSetting.setOnClickListener(v -> {
            Intent mIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(mIntent);
        });
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // Both the list contents and the update receiver depend on this check; with any other
        // status the list keeps whatever adapter it already had and no updates are received.
        String status = TelravioPreferenceUtils.getString("STATUS", "");
        if(status.equals("LOGGED IN SETTINGS")){
            refreshUI();
            mLocalBroadcastManager.registerReceiver(mUpdateReceiver, mUpdateFilter);
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        mLocalBroadcastManager.unregisterReceiver(mUpdateReceiver);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item){
    	LogUtil.debug(TAG,"onOptionsItemSelected--->");
		// The toolbar's home button simply finishes this screen; the event is still passed to the
		// superclass afterwards.
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a new adapter on every call rather than updating rows, so each call from onResume or
	 * the receiver replaces the whole list.
	 */
	private void refreshUI(){
		ArrayList<HashMap<String, Object>> initlistData = initPasswordPolicy();
		int visible = View.VISIBLE;
		// The list is empty only when PP_FORCEPIN is false and no stored policy has a handled
		// code; then the setting button is hidden and one placeholder row is shown, whose null
		// object ignores taps and whose icon 0 hides the image.
		if(initlistData.size() == 0){
			visible = View.INVISIBLE;
			String strNoPolicy = getString(R.string.no_password_policies_set);
			initlistData.add(createHashMap(strNoPolicy, "", null, 0));
		}
		mPwdSetting.setVisibility(visible);
		mListAdapter = new PasscodeAdapter(this, initlistData);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener((parent, view, position, id) -> {
            HashMap<String, Object> item = (HashMap<String, Object>)mListAdapter.getItem(position);
            SimplePolicyObject object = (SimplePolicyObject)item.get(OBJECT);
            // The quality row and rows for codes 11, 13, 15 and 16 are always marked applied, so
            // taps act only on code 12 and 17 rows under the isCCModeEnabledGPValue flag and on
            // 300 to 311 rows whose stored flag is false.
            if (object != null && !object.mPolicySetResult) {
                PolicyOnClickListener listener = new PolicyOnClickListener(object, TelravioPasswordProfile.this,
                        getString(R.string.policy_password_title));
                listener.handleClick();
            }
        });
	}
	private class UpdateUIReceiver extends BroadcastReceiver
    {
        public UpdateUIReceiver(){}
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshUI();
        }
    }
	/**
	 * Binds the row maps built by createHashMap to password_item_detail views, reusing convertView
	 * when the list recycles a row.
	 */
	private class PasscodeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> mDataList;
		private Context mContext;
		public PasscodeAdapter(Context context, ArrayList<HashMap<String, Object>> datalist){
			mContext = context;
			mDataList = datalist;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A recycled view still shows the previous row's text and icon, so every field below
			// is set on each call, including the icon's visibility in both branches.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.password_item_detail, null);				
			}
			HashMap<String, Object> map = mDataList.get(position);
			TextView textView = (TextView)convertView.findViewById(R.id.password_title);
			if (textView != null)
			{
				String strTitle = (String) map.get(TITLE);
				textView.setText(strTitle);
			}
			textView = (TextView)convertView.findViewById(R.id.password_summary);
			if(textView != null)
			{
				String strSummay = (String)map.get(SUMMARY);
				textView.setText(strSummay);
			}
			ImageView imageView = (ImageView)convertView.findViewById(R.id.password_icon);
			if(imageView != null)
			{
				// Unboxing relies on createHashMap always storing an int under ICON; 0 hides the
				// image with INVISIBLE, so the row keeps the icon's space.
				int resId = (Integer)map.get(ICON);
				if(resId == 0)
				{
					imageView.setVisibility(View.INVISIBLE);
				}
				else
				{
					imageView.setVisibility(View.VISIBLE);
					imageView.setBackgroundResource(resId);
				}
			}
			return convertView;
		}

	}
	/**
	 * Appends the quality row only when PP_FORCEPIN is true, which is also the default when unset.
	 * The quality value from PasscodeManager is matched against the DevicePolicyManager constants;
	 * any other value, such as PASSWORD_QUALITY_UNSPECIFIED, keeps the "unknown" summary. The
	 * row's object is marked supported and applied, so it never reacts to taps.
	 */
	private void getPasswordQualityPolicy(ArrayList<HashMap<String, Object>> dataList) {
		LogUtil.debug(TAG, "getPasswordQualityPolicy-begin");
		boolean forcePin = TelravioPreferenceUtils.getBoolean("PP_FORCEPIN", true);
		LogUtil.debug(TAG, "forcePin: " + forcePin);
		if(forcePin)
		{
			int quality = mPasscodeManager.getPasswordQuality();
			LogUtil.debug(TAG, "Quality: " + quality);
			SimplePolicyObject object = new SimplePolicyObject();
			object.mPolicySupported = true;
			object.mPolicySetResult = true;
			object.mPolicyValue = "";
			String strTemp = getString(R.string.unknown);
			switch(quality)
			{
			case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
				strTemp = this.res.getString(R.string.require_something_value);
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
				strTemp = this.res.getString(R.string.require_numeric_value);			
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
				strTemp = this.res.getString(R.string.require_alphabetic_value);				
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
				strTemp = this.res.getString(R.string.require_alphanumeric_value);				
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
				strTemp = this.res.getString(R.string.require_complex_value);				
				break;
			default:
				break;

			}
			String strTitle = getString(R.string.password_quality_);
			HashMap<String, Object> map = createHashMap(strTitle, strTemp, object, 0);
			dataList.add(map);
		}     	
        LogUtil.debug(TAG,"getPasswordQualityPolicy-end");
	}	   	
	/**
	 * Rows come out in order: the quality row, then one row per stored policy whose mPolicyName
	 * the switch handles; other codes are skipped by continue. For codes 11 to 17 it also writes
	 * mPolicySupported and mPolicySetResult back onto the objects, which later decides whether a
	 * row reacts to taps.
	 */
	private ArrayList<HashMap<String, Object>> initPasswordPolicy() {
		ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
		// Get policy values
		List<SimplePolicyObject> passwordPolicyMap = mAdapter
				.getProfilePoliciesSAFE(1);
		SamsungAgentManager samsungAgent = SamsungAgentManager.getInstance();
		// Policies fetched with argument 8 are appended only when isSAFEDevice returns true, so
		// their rows follow those fetched with argument 1.
		if(samsungAgent.isSAFEDevice())
		{
			List<SimplePolicyObject> passwordPolicyMapSAFE = mAdapter
				.getProfilePoliciesSAFE(8);
			passwordPolicyMap.addAll(passwordPolicyMapSAFE);
		}
     	//Get PasswordQuality and generate dataList
		getPasswordQualityPolicy(dataList);
		// Declared outside the loop and carried between iterations, so each case must set title,
		// summary and icon itself or it inherits the previous row's values.
		String strTitle = "";
		int icon = 0;
		String strSummay = getString(R.string.unknown);
		// Build one list entry per known password policy
		for (SimplePolicyObject object : passwordPolicyMap) {
			long day = 0;
			long minute = 0;
			switch (object.mPolicyName) {
			case 11:
				strTitle = getString(R.string.min_password_length_);
				if (object.mPolicyValue == null) {
					strSummay = getString(R.string.unknown);
				} else {
					strSummay = object.mPolicyValue;
				}
				object.mPolicySetResult = true;
				object.mPolicySupported = true;
				icon = 0;
				break;
			case 12:
				if (object.mPolicyValue == null) {
					strSummay = getString(R.string.unknown);
				} else {
					strSummay = object.mPolicyValue;
				}
				strTitle = getString(R.string.max_password_failures_before_wipe_);
				// With isCCModeEnabledGPValue true the row is marked unsupported and not applied
				// and shows the info icon, which makes it react to taps; otherwise it is marked
				// applied with no icon.
				if(AdvancedRestrictionController.getInstance().isCCModeEnabledGPValue())
				{
					object.mPolicySupported = false;
					object.mPolicySetResult = false;
					icon = R.drawable.icn_about;
				}
				else
				{
					object.mPolicySetResult = true;
					object.mPolicySupported = true;
					icon = 0;
				}
				break;
			case 13:
				strTitle = getString(R.string.max_inactivity_before_lock_);
				object.mPolicySetResult = true;
				object.mPolicySupported = true;
				icon = 0;
				if (object.mPolicyValue != null) {							
					LogUtil.debug(TAG, "maximumTimeToLock: " + object.mPolicyValue);
					try
					{
						minute = Long.parseLong(object.mPolicyValue);
					}catch (NumberFormatException e) {
						LogUtil.warning(TAG, e.getMessage());
						minute = 0;
					}
					// Integer division truncates: a stored "300000" gives 5 minutes and "90000"
					// gives 1; an unparsable value falls back to 0 minutes. The cast to int only
					// selects the plural form.
					minute = minute / MILLISECOND_TO_MINUTE;
					strSummay = this.res.getQuantityString(R.plurals._minutes, (int)minute, minute);
					LogUtil.debug(TAG, "strMinuteTxt: " + strSummay);
				} else {
					strSummay = getString(R.string.unknown);
				}
				break;
			case 15:
			case 16:
			case 17:
                if(object.mPolicyName == 16)
				{
					strTitle = getString(R.string.password_expires_in_);
					if (object.mPolicyValue != null) {
						LogUtil.debug(TAG, "passwordExpirationTimeout: "
								+ object.mPolicyValue);
						try
						{
							day = Long.parseLong(object.mPolicyValue);
						}catch (NumberFormatException e) {
							LogUtil.warning(TAG, e.getMessage());
							day = 0;
						}
						// Same truncation in days: "172800000" gives 2 days, and anything under
						// 86,400,000 ms shows 0 days.
						day = day / MILLISECOND_TO_DAY;
						LogUtil.debug(TAG, "day: " + day);
						strSummay = getResources().getQuantityString(R.plurals._days, (int)day, day);
					} else {
						strSummay = getString(R.string.unknown);
					}
				}
				else if(object.mPolicyName == 17)
				{
					strTitle = getString(R.string.password_history_);
					if (object.mPolicyValue == null) {
						strSummay = getString(R.string.unknown);
					} else {
						strSummay = object.mPolicyValue;
					}
					// This break leaves the switch early, skipping the shared lines below that
					// would mark the policy supported and applied and clear the icon.
					if(AdvancedRestrictionController.getInstance().isCCModeEnabledGPValue())
					{
						object.mPolicySupported = false;
						object.mPolicySetResult = false;
						icon = R.drawable.icn_about;
						break;
					}
				}
				else if(object.mPolicyName == 15)
				{
					strTitle = getString(R.string.min_num_complex_characters_);
					if (object.mPolicyValue == null) {
						strSummay = getString(R.string.unknown);
					} else {
						strSummay = object.mPolicyValue;
					}
				}
				else
				{
					LogUtil.debug(TAG, "unknown object.mPolicyName: " + object.mPolicyName);
				}
				// Shared ending for codes 15 and 16, and for 17 when the flag is off: no icon,
				// marked supported and applied.
				icon = 0;
				object.mPolicySupported = true;
				object.mPolicySetResult = true;
				break;
			case 300:
			case 301:
				case 302:
				case 303:
				case 304:
				case 305:
				case 306:
				case 307:
				case 308:
				case 309:
				case 311:
				if(300 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_screen_lock_pattern_visibility);
				}
				else
					if(301 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_exclude_external_storage_for_failed_password_wipe);
				}
				else
					if(302 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_maximum_character_sequence_length);
				}
				else
					if(303 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_maximum_failed_passwords_for_device_disable);
				}
				else
					if(304 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_maximum_numeric_sequence_length);
				}
				else
					if(305 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_maximum_character_occurrences);
				}
				else
					if(306 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_minimum_character_change_length);
				}
				else
					if(307 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_password_change_timeout);
				}
				else
					if(308 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_password_pattern);
				}
				else
					if(309 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_password_visibility);
				}
				else if(311 == object.mPolicyName)
				{
					strTitle = getString(R.string.policy_finger_print);
				}
								
				// Unlike codes 11 to 17, these rows keep the stored flags: unsupported shows the
				// info icon, supported but not applied shows the warning icon, applied shows none.
				if( object.mPolicySupported)
				{
					if(object.mPolicySetResult)
						icon = 0;
					else
						icon = R.drawable.icn_warning;						
				}
				else
					icon = R.drawable.icn_about;	
				// "true" and "false" map to the localized enabled and disabled strings, any other
				// non-null value is shown as stored, and null stays unknown.
				strSummay = getString(R.string.unknown);
				if("true".equals(object.mPolicyValue))
				{
					strSummay = getString(R.string.enabled);
				}
				else if("false".equals(object.mPolicyValue))
				{
					strSummay = getString(R.string.disabled);
				}
				else if(object.mPolicyValue != null)
				{
					strSummay = object.mPolicyValue;
				}
				break;	
			case 310:
				strTitle = getString(R.string.policy_forbidden_strings);
				// Same icon rule as the 300 group; only the summary is built differently, from a
				// JSON array.
				if( object.mPolicySupported)
				{
					if(!object.mPolicySetResult)
						icon = R.drawable.icn_warning;	
					else
						icon = 0;					
				}
				else
					icon = R.drawable.icn_about;			
				
				strSummay = getString(R.string.unknown);
				try
				{
					
					// The value is expected as a JSON array of strings, shown one per line with a
					// trailing newline. For example, ["a","b"] becomes "a\nb\n". A null value or a
					// parse failure leaves "unknown".
					JSONArray jsonArry = new JSONArray(object.mPolicyValue == null ? "" : object.mPolicyValue);
					StringBuilder strBuilder = new StringBuilder();

					for(int jsonIndex = 0; jsonIndex < jsonArry.length(); jsonIndex++)
					{
						strBuilder.append(jsonArry.getString(jsonIndex));
						strBuilder.append('\n');
					}
					strSummay = strBuilder.toString();
					
					
				}
				catch (JSONException e) 
				{
					LogUtil.debug(TAG, e);
				}		
				break;	
			default:
				continue;
			}

			// Reached only by handled codes; each row carries its policy object so the click
			// listener can inspect it.
			HashMap<String, Object> map = createHashMap(strTitle, strSummay, object,icon);
			dataList.add(map);
		}
		return dataList;
	}

	/**
	 * Packs one row; a null object marks the placeholder row and icon 0 means no image.
	 */
	private HashMap<String, Object> createHashMap(String strTitle,
			String strSummay, SimplePolicyObject object, int icon) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(TITLE, strTitle);
		map.put(SUMMARY, strSummay);
		map.put(ICON, icon);
		map.put(OBJECT, object);
		return map;
	}
}
