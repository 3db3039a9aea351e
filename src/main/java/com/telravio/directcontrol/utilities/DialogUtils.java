/*
 * Inflates a layout holding a logo, a title and a message, fills them in and returns an
 * AlertDialog.Builder with that view set, so the caller adds buttons and shows the dialog.
 */
package com.telravio.directcontrol.utilities;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravio.directcontrol.R;

public final class DialogUtils {
	private DialogUtils() {
	}

	public static AlertDialog.Builder createAlertDialogWithLogo(Context context, int logoResId, String title, String msg) {
		// With no parent given, the layout parameters of the layout's root are not applied.
		View dialogContent = LayoutInflater.from(context).inflate(R.layout.alert_dialog_with_logo, null);

		ImageView dialogImageLogo = (ImageView) dialogContent.findViewById(R.id.dialog_logo_image);
		dialogImageLogo.setImageResource(logoResId);

		TextView dialogTitleText = (TextView) dialogContent.findViewById(R.id.title_text);
		dialogTitleText.setText(title);

		TextView dialogMsgText = (TextView) dialogContent.findViewById(R.id.msg_text);
		dialogMsgText.setText(msg);

		return new AlertDialog.Builder(context).setView(dialogContent);
	}
}
