/*
 * Builds launcher app shortcuts for web apps, the notification screen, the one-time-code screen, a
 * phone number and bookmarks, and keeps the IDs of the two most recently opened web apps in
 * preferences. Each builder sets the same text as both short and long label. The fixed screens use
 * their TelravioShortCut enum constant's name as the ID and its ordinal as the rank. Web-app
 * shortcuts use the app's rowKey as the ID. Bookmark shortcuts use the bookmark name as the ID,
 * which is the link that findBookmarkShortcut and shouldUpdateBookmark rely on to match an
 * existing shortcut back to its bookmark.
 */
package com.telravio.directcontrol.appmgmt.appshortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.annotation.NonNull;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.view.WebImageManager;
import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.bookmarks.Bookmark;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * ShortcutInfo exists only from API 25, so callers must check the platform version before using
 * any method here.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class ShortcutUtilsN {
	/**
	 * Fixed ID for every phone shortcut, whatever the number, so all phone shortcuts built here
	 * share one ID.
	 */
	protected static final String PHONE_ID = "Phone";
	// SharedPreferences key
	private static final String PREF_LAST_OPENED_WEB_APP_KEY = "pref_last_opened_web_app";
	private static final String PREF_LAST_SECOND_OPENED_WEB_APP_KEY = "pref_last_second_opened_web_app";
	
	/**
	 * Returns null when no web app has been recorded yet.
	 */
	public static String getLastWebApp() {
		return TelravioPreferenceUtils.getString(PREF_LAST_OPENED_WEB_APP_KEY, null);
	}
	
	/**
	 * Overwrites only the first slot; the second slot is not shifted here, so a caller keeping a
	 * two-entry history must copy the old value with updateLastSecondWebApp before calling this.
	 */
	public static boolean updateLastWebApp(String appID) {
		return TelravioPreferenceUtils.putString(PREF_LAST_OPENED_WEB_APP_KEY, appID);
	}
	
	public static String getLastSecondWebApp() {
		return TelravioPreferenceUtils.getString(PREF_LAST_SECOND_OPENED_WEB_APP_KEY, null);
	}
	
	public static boolean updateLastSecondWebApp(String appID) {
		return TelravioPreferenceUtils.putString(PREF_LAST_SECOND_OPENED_WEB_APP_KEY, appID);
	}
	
	public static ShortcutInfo getWebAppShortcut(Context context, WebApp app) {
		// A rank of -1 means the private overload leaves the rank unset.
		return getWebAppShortcut(context, app, -1);
	}
	
	public static ShortcutInfo getLastWebAppShortcut(Context context, WebApp app) {
		// The rank is the enum ordinal, so reordering TelravioShortCut changes where the shortcut
		// appears.
		return getWebAppShortcut(context, app, AppShortcutController.TelravioShortCut.LastWebApp.ordinal());
	}
	
	public static ShortcutInfo getLastSecondWebAppShortcut(Context context, WebApp app) {
		return getWebAppShortcut(context, app, AppShortcutController.TelravioShortCut.LastSecondWebApp.ordinal());
	}
	
	/**
	 * A negative rank skips setRank, so only the last and second-last variants get a fixed
	 * position in the shortcut list.
	 */
	private static ShortcutInfo getWebAppShortcut(Context context, WebApp app, int rank) {
		WebImageManager mgmt = WebImageManager.getInstance();
		// The image is looked up by the app's icon string and is null when it is not cached; the
		// default app icon resource is used in that case.
		Bitmap cache = mgmt.getImage(app.icon);
		Icon icon;
		if (cache != null) {
			icon = Icon.createWithBitmap(cache);
		}
		else {
			icon = Icon.createWithResource(context, R.drawable.icon);
		}
		Intent intent = ShortcutUtils.createWebAppIntent(context, app);
		// Using rowKey as the ID means building a shortcut for the same app again yields the same
		// ID.
		ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, app.rowKey).setIntent(intent)
				.setShortLabel(app.name).setLongLabel(app.name).setIcon(icon);
		if (rank >= 0) {
			builder.setRank(rank);
		}
		return builder.build();
	}
	
	public static ShortcutInfo getNotificationShortcut(Context context) {
		// The custom action tells MainDrawerActivity which screen to open; NEW_TASK with CLEAR_TOP
		// lets the launch start or reuse the task and clears activities above an existing
		// instance.
		Intent intent = new Intent(context, MainDrawerActivity.class).setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return new ShortcutInfo.Builder(context, AppShortcutController.TelravioShortCut.Notifications.name()).setIntent(intent)
				.setShortLabel(context.getString(R.string.notification_activity_label)).setLongLabel(context.getString(R.string.notification_activity_label))
				.setRank(AppShortcutController.TelravioShortCut.Notifications.ordinal()).setIcon(Icon.createWithResource(context, R.drawable.notifications_ic))
				.build();
	}
	
	public static ShortcutInfo getMFAShortcut(Context context) {
		// Same pattern as getNotificationShortcut, with the one-time-code action, its title and
		// icon, and SendMFACode's name and ordinal.
		Intent intent = new Intent(context, MainDrawerActivity.class).setAction("com.telravio.directcontrol.action.SUBMIT_OTP").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return new ShortcutInfo.Builder(context, AppShortcutController.TelravioShortCut.SendMFACode.name()).setIntent(intent)
				.setShortLabel(context.getString(R.string.app_shortcut_mfa_title)).setLongLabel(context.getString(R.string.app_shortcut_mfa_title))
				.setRank(AppShortcutController.TelravioShortCut.SendMFACode.ordinal()).setIcon(Icon.createWithResource(context, R.drawable.mfa_code_ic))
				.build();
	}
	
	public static ShortcutInfo getPhoneShortcut(Context context, String phoneNumber, Intent callPhoneIntent, Bitmap icon) {
		// The caller supplies the intent and bitmap; unlike the web-app builder, there is no
		// fallback icon here and no rank is set.
		ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, ShortcutUtilsN.PHONE_ID)
				.setIntent(callPhoneIntent)
				.setShortLabel(phoneNumber)
				.setLongLabel(phoneNumber)
				.setIcon(Icon.createWithBitmap(icon));
		return builder.build();
	}

	public static ShortcutInfo getBookmarkShortcut(Context context, Bookmark bookmark) {
		Intent intent = ShortcutUtils.createBookmarkIntent(context, bookmark);
		// Because the ID is the bookmark name, two bookmarks with the same name produce the same
		// shortcut ID.
		ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, bookmark.getName()).setIntent(intent)
				.setShortLabel(bookmark.getName())
				.setLongLabel(bookmark.getName())
				.setIcon(Icon.createWithResource(context, R.drawable.bookmark));
		return builder.build();
	}

	/**
	 * Returns the first bookmark whose name equals the shortcut ID, or null when none matches.
	 */
	public static Bookmark findBookmarkShortcut(@NonNull List<Bookmark> bookmarks, @NonNull ShortcutInfo shortcutInfo) {
		for (Bookmark bookmark : bookmarks) {
			if (StringUtils.equals(bookmark.getName(), shortcutInfo.getId())) {
				return bookmark;
			}
		}
		return null;
	}

	public static boolean shouldUpdateBookmark(@NonNull Bookmark bookmark, @NonNull ShortcutInfo shortcutInfo) {
		// A shortcut with no intent counts as having a null URL; StringUtils.equals treats two
		// nulls as equal, so a bookmark with a null URL then needs no update, while URL "a"
		// against data "b" returns true.
		String shortcutURL = shortcutInfo.getIntent() == null ? null : shortcutInfo.getIntent().getDataString();
		return !StringUtils.equals(bookmark.getUrl(), shortcutURL);
	}
	
}
