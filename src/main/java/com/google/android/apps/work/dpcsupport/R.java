package com.google.android.apps.work.dpcsupport;

public final class R {

	public static final class id {

		public static final int auto = 0x7f11003d;
		public static final int none = 0x7f11002b;

		public static final int adjust_width = 0x7f110057;
		public static final int adjust_height = 0x7f110056;
		public static final int icon_only = 0x7f110083;
		public static final int standard = 0x7f110084;
		public static final int wide = 0x7f110085;
		public static final int dark = 0x7f110086;
		public static final int light = 0x7f110087;

	}

	public static final class attr {

		public static final int imageAspectRatio = 0x7f010111;
		public static final int imageAspectRatioAdjust = 0x7f010110;
		public static final int circleCrop = 0x7f010112;
		public static final int buttonSize = 0x7f010154;
		public static final int colorScheme = 0x7f010155;
		public static final int scopeUris = 0x7f010156;

	}

	public static final class string {

		public static final int common_google_play_services_enable_button = 0x7f090013;
		public static final int common_google_play_services_enable_text = 0x7f090014;
		public static final int common_google_play_services_enable_title = 0x7f090015;
		public static final int common_google_play_services_install_button = 0x7f090016;
		public static final int common_google_play_services_install_title = 0x7f090018;
		public static final int common_google_play_services_notification_ticker = 0x7f09001a;
		public static final int common_google_play_services_unknown_issue = 0x7f09001b;
		public static final int common_google_play_services_unsupported_text = 0x7f09001c;
		public static final int common_google_play_services_update_button = 0x7f09001d;
		public static final int common_google_play_services_update_text = 0x7f09001e;
		public static final int common_google_play_services_update_title = 0x7f09001f;
		public static final int common_google_play_services_updating_text = 0x7f090020;
		public static final int common_google_play_services_wear_update_text = 0x7f090021;
		public static final int common_open_on_phone = 0x7f090022;
		public static final int common_signin_button_text = 0x7f090023;
		public static final int common_signin_button_text_long = 0x7f090024;

	}

	public static final class drawable {

		public static final int common_full_open_on_phone = 0x7f02007c;
		public static final int common_google_signin_btn_icon_dark = 0x7f02007d;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f02007e;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f02007f;
		public static final int common_google_signin_btn_icon_light = 0x7f020082;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f020083;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f020084;
		public static final int common_google_signin_btn_text_dark = 0x7f020086;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f020087;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f020088;
		public static final int common_google_signin_btn_text_light = 0x7f02008b;
		public static final int common_google_signin_btn_text_light_focused = 0x7f02008c;
		public static final int common_google_signin_btn_text_light_normal = 0x7f02008d;

	}

	public static final class color {

		public static final int common_google_signin_btn_text_dark = 0x7f0f00fa;
		public static final int common_google_signin_btn_text_dark_default = 0x7f0f0001;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f0f0002;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0f0003;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f0f0004;
		public static final int common_google_signin_btn_text_light = 0x7f0f00fb;
		public static final int common_google_signin_btn_text_light_default = 0x7f0f0005;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f0f0006;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0f0007;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f0f0008;

	}

	public static final class integer {

		public static final int google_play_services_version = 0x7f0e0007;

	}

	public static final class styleable {

		public static final int[] LoadingImageView = {
				0x7f010110, 0x7f010111, 0x7f010112
		};

		public static final int LoadingImageView_circleCrop = 2;

		public static final int LoadingImageView_imageAspectRatio = 1;

		public static final int LoadingImageView_imageAspectRatioAdjust = 0;

		public static final int[] SignInButton = {
				0x7f010154, 0x7f010155, 0x7f010156
		};

		public static final int SignInButton_buttonSize = 0;

		public static final int SignInButton_colorScheme = 1;

		public static final int SignInButton_scopeUris = 2;

	}

}
