/*
 * Turns one NotificationItem into the strings, colours, drawables and button state that a
 * notification row shows. The constructor calls init(), which picks a per-type initializer by the
 * item's runtime class. Each initializer fills the fields through chained setters, using app
 * resources reached through TelravioApplication.getAppInstance(). Expiry is not stored as a flag:
 * getTypeDescription, isButtonEnabled and the button colours compare mExpiredDate with the clock
 * on every call. Equality and hash code depend only on the wrapped item, never on the derived
 * display fields.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.notification.AdminLocationForce;
import com.telravio.directcontrol.notification.AdminLocationOptIn;
import com.telravio.directcontrol.notification.AnnouncementMessage;
import com.telravio.directcontrol.notification.GenericNotification;
import com.telravio.directcontrol.notification.MessageNotification;
import com.telravio.directcontrol.notification.MfaNotification;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.utilities.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class NotificationWrapper extends SectionedAdapter.SectionData<NotificationItem> {
	final static String TAG = "NotificationWrapper";
	String mTitle;
	String mTypeDescription;
	String mTime;
	String mLocation;
	String mDescription;
	String mNegativeButtonText;
	String mPositiveButtonText;
	/**
	 * Defaults to true, and only the admin location opt-in initializer sets it. isButtonEnabled
	 * also turns false once the item expires, even while this flag stays true.
	 */
	boolean mButtonEnabled = true;
	/**
	 * Expiry instant in epoch milliseconds. Any value of zero or below means the item never
	 * expires, because getExpireDateLeft and isExpired both test for a value above zero first.
	 */
	long mExpiredDate;
	String mDevice;
	boolean mExpandView = true;
	boolean mIsRead;
	
	public NotificationWrapper(NotificationItem value) {
		super(value);
		// Field initializers have run by this point, so the setters in init() overwrite the
		// defaults of mButtonEnabled and mExpandView. An unsupported item type keeps the defaults,
		// and its text fields stay null.
		init();
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getTypeDescription() {
		String description = mTypeDescription;
		// Checked at read time, so the same wrapper gains the expired suffix once the deadline
		// passes, without being rebuilt.
		if (isExpired()) {
			description += " - ";
			description += TelravioApplication.getAppInstance().getString(R.string.notification_expired);
		}
		return description;
	}

	public String getTime() {
		return mTime;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getNegativeButtonText() {
		return mNegativeButtonText;
	}

	public String getPositiveButtonText() {
		return mPositiveButtonText;
	}
	
	public int getNegativeButtonColor() {
		// The disabled colour follows isButtonEnabled, so an expired item greys out both buttons.
		return ContextCompat.getColor(TelravioApplication.getAppInstance(),
				isButtonEnabled() ? R.color.notification_button_negative_color : R.color.notification_button_disable_color);
	}
	
	public int getPositiveButtonColor() {
		return ContextCompat.getColor(TelravioApplication.getAppInstance(),
				isButtonEnabled() ? R.color.notification_button_positive_color : R.color.notification_button_disable_color);
	}
	
	public boolean isButtonEnabled() {
		return mButtonEnabled && !isExpired();
	}

	public long getExpiredDate() {
		return mExpiredDate;
	}
	
	public long getExpireDateLeft() {
		// Example: an expiry 10,000 ms after now returns 10000, and an expiry 500 ms before now
		// returns -500. With no expiry the result is 0, which isExpired then ignores because of
		// its own check for a value above zero.
		return mExpiredDate > 0 ? mExpiredDate - System.currentTimeMillis() : 0;
	}
	
	public boolean isExpired() {
		return mExpiredDate > 0 && getExpireDateLeft() <= 0;
	}
	
	public String getDevice() {
		return mDevice;
	}

	public boolean getExpandView() {
		return mExpandView;
	}
	
	public int getShowMoreLessText() {
		return getExpandView() ? R.string.show_less : R.string.show_more;
	}

	public boolean getIsRead() {
		return mIsRead;
	}

	public Drawable getReadUnreadImage() {
		// Picks the drawable for the opposite state, so a read item gets ic_unread.
		// getReadUnreadText follows the same inversion.
		return ContextCompat.getDrawable(TelravioApplication.getAppInstance(), getIsRead()? R.drawable.ic_unread : R.drawable.ic_read);
	}

	public int getReadUnreadText(){
		return getIsRead()? R.string.unread : R.string.read;
	}

	public NotificationWrapper setExpiredDate(long expiredDate) {
		this.mExpiredDate = expiredDate;
		return this;
	}
	
	public NotificationWrapper setTitle(String title) {
		this.mTitle = title;
		return this;
	}

	public NotificationWrapper setTypeDescription(String description) {
		this.mTypeDescription = description;
		return this;
	}

	public NotificationWrapper setTime(String time) {
		mTime = time;
		return this;
	}

	public NotificationWrapper setLocation(String location) {
		mLocation = location;
		return this;
	}

	public NotificationWrapper setDescription(String description) {
		mDescription = description;
		return this;
	}

	public NotificationWrapper setNegativeButtonText(String negativeButtonText) {
		mNegativeButtonText = negativeButtonText;
		return this;
	}

	public NotificationWrapper setPositiveButtonText(String positiveButtonText) {
		mPositiveButtonText = positiveButtonText;
		return this;
	}
	
	public NotificationWrapper setButtonEnabled(boolean enabled) {
		this.mButtonEnabled = enabled;
		return this;
	}
	
	public NotificationWrapper setDevice(String device) {
		this.mDevice = device;
		return this;
	}

	public NotificationWrapper setExpandView(boolean expandView) {
		mExpandView = expandView;
		return this;
	}

	public NotificationWrapper setIsRead(boolean isRead) {
		mIsRead = isRead;
		return this;
	}

	public String getIconUrl() {
		// Only MFA items carry an icon URL, so every other type returns null.
		String iconUrl = null;
		if (mValue instanceof MfaNotification) {
			MfaNotification mfaNotification = (MfaNotification)mValue;
			iconUrl = mfaNotification.getAppIconUrl();
		}
		return iconUrl;
	}

	void init() {
		// The first matching instanceof branch wins. If one of these classes extends another,
		// moving a branch changes which initializer runs.
		if (mValue instanceof MfaNotification) {
			initCmaChallenge(this, (MfaNotification)mValue);
		} else if (mValue instanceof AnnouncementMessage) {
			initEnrollmentAnnouncement(this, (AnnouncementMessage)mValue);
		} else if (mValue instanceof MessageNotification) {
			initMessageNotification(this, (MessageNotification)mValue);
		} else if (mValue instanceof AdminLocationOptIn) {
			initAdminLocationOptIn(this, (AdminLocationOptIn)mValue);
		} else if (mValue instanceof AdminLocationForce) {
			initAdminLocationForce(this, (AdminLocationForce)mValue);
		} else if (mValue instanceof GenericNotification) {
			initGenericNotification(this, (GenericNotification)mValue);
		} else {
			LogUtil.error(TAG, "Not support notification item ");
		}
	}
	
	void initMessageNotification(NotificationWrapper wrapper, MessageNotification messageNotification) {
		TelravioApplication appInstance = TelravioApplication.getAppInstance();
		wrapper
		.setTitle((StringUtils.isNoneBlank(messageNotification.getAdminEmail()) ? messageNotification.getAdminEmail() : appInstance.getString(R.string.app_name)))
		.setTypeDescription(getActionString(messageNotification))
		.setTime(getDisplayTimeString())
		.setDescription(messageNotification.getMessage())
		.setExpandView(messageNotification.isExpanded())
		.setIsRead(messageNotification.isRead());
	}
	
	void initCmaChallenge(NotificationWrapper wrapper, MfaNotification mfaNotification) {
		TelravioApplication appInstance = TelravioApplication.getAppInstance();
		// The result can be "city, country", just one of the two, or null when both are blank and
		// the country is null.
		String location = getLocation(mfaNotification.getLocation(), mfaNotification.getCountryName());
		long expiredDate = mfaNotification.getExpiredDateInMills();
		wrapper
		.setTitle(mfaNotification.getAppName())
		.setTypeDescription(getActionString(mfaNotification))
		.setTime(getDisplayTimeString())
		.setLocation(location)
		.setNegativeButtonText(appInstance.getString(R.string.deny))
		.setPositiveButtonText(appInstance.getString(R.string.approve))
		.setExpiredDate(expiredDate)
		.setExpandView(mfaNotification.isExpanded())
		.setIsRead(mfaNotification.isRead());
	}
	
	void initEnrollmentAnnouncement(NotificationWrapper wrapper, AnnouncementMessage announcementMessage) {
		TelravioApplication appInstance = TelravioApplication.getAppInstance();
		
		String location = getLocation(announcementMessage.getCity(), announcementMessage.getCountry());
		
		// Only the positive "ignore" button is always set. The negative "unenroll" text below is
		// set only when unenrolling is allowed, so otherwise it stays null.
		wrapper
		.setTitle(appInstance.getString(R.string.app_name))
		.setTime(getDisplayTimeString())
		.setTypeDescription(announcementMessage.getTitle())
		.setLocation(location)
		.setDevice(announcementMessage.getDeviceName())
		.setPositiveButtonText(appInstance.getString(R.string.announcement_ignore))
		.setExpandView(announcementMessage.isExpanded())
        .setIsRead(announcementMessage.isRead())
		.setDescription(getUnenrollMessageResId(appInstance, announcementMessage.isAllowUserToUnenroll()));
		
		if (announcementMessage.isAllowUserToUnenroll()) {
			wrapper.setNegativeButtonText(appInstance.getString(R.string.announcement_unenroll));
		}
	}
	
	private String getUnenrollMessageResId(Context context, boolean isAllowUnEnroll) {
		// Returns the message text itself, not a resource id. The disabled message is formatted
		// with an empty string as its one argument.
		return isAllowUnEnroll ? context.getString(R.string.announcement_message_content) :
			context.getString(R.string.announcement_message_unenroll_disabled, "");
	}

	void initAdminLocationOptIn(NotificationWrapper wrapper, AdminLocationOptIn adminLocationOptIn) {
		TelravioApplication appInstance = TelravioApplication.getAppInstance();

		wrapper
				.setTitle(appInstance.getString(R.string.app_name))
				.setTime(getDisplayTimeString())
				.setTypeDescription(appInstance.getString(R.string.notification_admin_location_tracking))
				.setNegativeButtonText(appInstance.getString(R.string.deny))
				.setPositiveButtonText(appInstance.getString(R.string.approve))
				.setDescription(appInstance.getString(R.string.notification_admin_location_opt_in))
				.setButtonEnabled(AppUtils.isAdminLocationUserOptIn())
				.setExpandView(adminLocationOptIn.isExpanded())
				.setIsRead(adminLocationOptIn.isRead());
	}

	void initAdminLocationForce(NotificationWrapper wrapper, AdminLocationForce adminLocationForce) {
		TelravioApplication appInstance = TelravioApplication.getAppInstance();

		wrapper
				.setTitle(appInstance.getString(R.string.app_name))
				.setTime(getDisplayTimeString())
				.setTypeDescription(appInstance.getString(R.string.notification_admin_location_enabled_title))
				.setDescription(appInstance.getString(R.string.notification_admin_location_force))
				.setExpandView(adminLocationForce.isExpanded())
				.setIsRead(adminLocationForce.isRead());
	}

	void initGenericNotification(NotificationWrapper wrapper, GenericNotification genericNotification) {
		long expiredDate = genericNotification.getExpiredDateInMills();
		// Sets no button texts, so both stay null for generic items. The expiry comes from the
		// item itself, so these rows can expire and pick up the expired suffix like MFA rows.
		wrapper
			.setTitle(genericNotification.getSubtitle())
			.setTime(getDisplayTimeString())
			.setExpiredDate(expiredDate)
			.setLocation(genericNotification.getLocation())
			.setTypeDescription(genericNotification.getSummaryText())
			.setDescription(genericNotification.getFullText())
			.setExpandView(genericNotification.isExpanded())
			.setIsRead(genericNotification.isRead());
	}

	String getDisplayTimeString() {
		// Formats the item's generation time relative to the device's current date. Example: an
		// item from yesterday at 14:05 yields the "yesterday" string followed by " • 2:05 PM". An
		// item from three days ago yields a pattern like "Mon Mar 04 • 2:05 PM", with names from
		// the default locale.
		Date date = new Date(mValue.getGeneratedDateInMill());
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		// Subtracting a day through Calendar also rolls the year. On 1 January, "yesterday" is 31
		// December of the previous year, so isSameDate still matches across the year boundary.
		yesterday.add(Calendar.DATE, -1);

		Calendar notificationDate = Calendar.getInstance();
		notificationDate.setTime(date);

		SimpleDateFormat sdf = new SimpleDateFormat();
		// Formats in the device's default time zone, the same one the Calendar instances use for
		// their day comparisons.
		sdf.setTimeZone(Calendar.getInstance().getTimeZone());

		TelravioApplication appInstance = TelravioApplication.getAppInstance();
		String displayTimeString = "";
		if (isSameDate(notificationDate, today)) {
			sdf.applyPattern(" \u2022 h:mm aa");
			displayTimeString = appInstance.getString(R.string.today) + sdf.format(date);
		} else if (isSameDate(notificationDate, yesterday)) {
			sdf.applyPattern(" \u2022 h:mm aa");
			displayTimeString = appInstance.getString(R.string.yesterday) + sdf.format(date);
		} else {
			sdf.applyPattern("EEE MMM dd \u2022 h:mm aa");
			displayTimeString = sdf.format(date);
		}

		return displayTimeString;
	}

	String getLocation(String city, String country) {
		// Example: ("Paris", "France") gives "Paris, France", ("Paris", "") gives "Paris", and
		// ("", "France") gives "France". A blank city returns the country unchanged, even when it
		// is blank or null.
		String location;
		if (StringUtils.isNoneBlank(city)) {
			location = city;
			if (StringUtils.isNoneBlank(country)) {
				location = city + ", " + country;
			}
		} else {
			location = country;
		}
		return location;
	}

	static boolean isSameDate(Calendar day1, Calendar day2) {
		// Compares calendar days by year and day of year, ignoring the time of day, so 00:01 and
		// 23:59 of the same date match.
		return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
				day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);
	}

	public static String getActionString(NotificationItem value) {
		// -1 marks "no match". Only a positive resource id is looked up, so an unrecognised item
		// type yields an empty string.
		int resId = -1;
		String actionString = "";
		if (value instanceof MfaNotification) {
			// MFA items return early with their own title logic, so they never reach the resource
			// lookup below.
			return getMfaNotificationActionString((MfaNotification)value);
		} else if (value instanceof AnnouncementMessage) {
			resId = R.string.announcement_message_title;
		} else if (value instanceof MessageNotification || value instanceof AdminLocationForce
				|| value instanceof AdminLocationOptIn || value instanceof GenericNotification) {
			resId = R.string.message_notification_title;
		}
		
		if (resId > 0) {
			actionString = TelravioApplication.getAppInstance().getString(resId);
		}

		return actionString;
	}

	private static String getMfaNotificationActionString(MfaNotification mfaNotification) {
		// The first true check decides the title, in this order: web app, admin portal, user
		// portal, mobile enrollment, then the generic MFA title.
		int resId;
		if (mfaNotification.isWebAppMfa()) {
			resId = R.string.mfa_webapp_title;
		} else if (mfaNotification.isAdminPortalMfa()) {
			resId = R.string.mfa_admin_portal_title;
		} else if (mfaNotification.isUserPortalMfa()) {
			resId = R.string.mfa_user_portal_title;
		} else if (mfaNotification.isMobileEnrollmentMfa()) {
			resId = R.string.mfa_mobile_enrollment_title;
		} else {
			resId = R.string.mfa_title;
		}
		String defaultMfaStr = TelravioApplication.getAppInstance().getString(resId);
		String mfaStr;
		// When a target auth user is present, the chosen title and that user are passed as format
		// arguments to the redirect string. Otherwise the plain title is returned.
		if (!StringUtils.isEmpty(mfaNotification.getTargetAuthUser())) {
			mfaStr = TelravioApplication.getAppInstance().getString(R.string.mfa_redirect_notification_title, defaultMfaStr, mfaNotification.getTargetAuthUser());
		} else {
			mfaStr = defaultMfaStr;
		}

		return mfaStr;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass() is used rather than instanceof, so a subclass instance never equals a plain
		// NotificationWrapper.
		if (o == null || getClass() != o.getClass()) return false;

		NotificationWrapper that = (NotificationWrapper) o;

		if (mValue != null) {
			return mValue.equals(that.mValue);
		} else {
			return that.mValue == null;
		}

	}

	@Override
	public int hashCode() {
		// Matches equals: both use only the wrapped item, and a null item hashes to 0.
		return mValue != null ? mValue.hashCode() : 0;
	}
}
