/*
 * Holds dialog helpers for the screens; the network dialog is static and needs only the Context
 * that shows it, which must be one that can host a dialog, such as an Activity.
 */
package com.obtatec.gamehall.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.obtatec.gamehall.R;

/** Dialogs shared by the screens. */
public class GNDialogHelper {
	private Context mContext;

	public GNDialogHelper(Context context) {
		mContext = context;
	}

	/** Tells the user there is no network and offers to open the network settings. */
	public static void showSetNetDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.noNet)
				.setMessage(R.string.netInfo)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						// FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when context
						// is not an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
