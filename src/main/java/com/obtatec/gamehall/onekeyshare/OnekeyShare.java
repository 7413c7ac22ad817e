/*
 * Setters collect the share settings, then show either shares at once or first opens a dialog
 * where the text can be edited. share builds ShareSDK parameters for the chosen platform and
 * attaches a listener. That listener routes completion, error and cancel to notifyResult, which
 * reports through a toast or a notification.
 */
package com.obtatec.gamehall.onekeyshare;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.obtatec.gamehall.R;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;

/**
 * Shares a text and a picture to one platform through ShareSDK. Unless silent, the text is first
 * shown in an edit dialog; the outcome is posted as a notification with the given icon and title
 * (or a toast when none was given).
 */
public class OnekeyShare {
	private static final String CHANNEL_ID = "share";
	private static final int NOTIFICATION_ID = 0x5a4e;

	/**
	 * Zero, the default, makes notifyResult fall back to a toast.
	 */
	private int mNotifyIcon;
	private String mNotifyTitle;
	private String mText;
	private String mImagePath;
	private boolean mSilent;
	private String mPlatform;

	public void setNotification(int icon, String title) {
		mNotifyIcon = icon;
		mNotifyTitle = title;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setSilent(boolean silent) {
		mSilent = silent;
	}

	/** The platform's name, e.g. "Facebook" or Twitter.NAME. */
	public void setPlatform(String platform) {
		mPlatform = platform;
	}

	public void show(final Context context) {
		// Without a platform nothing happens, not even a report.
		if (mPlatform == null) {
			return;
		}
		if (mSilent) {
			// Silent mode shares mText unchanged and skips the dialog.
			share(context, mText);
			return;
		}
		final EditText edit = new EditText(context);
		edit.setText(mText);
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.share_to) + " " + mPlatform)
				.setView(edit)
				.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The edited text is shared, not mText.
						share(context, edit.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining the dialog is reported the same way as a cancel from the
						// platform.
						notifyResult(context, R.string.share_canceled);
					}
				}).show();
	}

	private void share(final Context context, String text) {
		Platform platform = ShareSDK.getPlatform(context, mPlatform);
		// Twitter gets its own ShareParams subclass; every other platform uses the generic one.
		Platform.ShareParams params = Twitter.NAME.equals(mPlatform) ? new Twitter.ShareParams()
				: new Platform.ShareParams();
		params.setText(text);
		params.setImagePath(mImagePath);
		// The listener is attached before share, so every outcome reaches notifyResult.
		platform.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				notifyResult(context, R.string.share_completed);
			}

			public void onError(Platform p, int action, Throwable t) {
				notifyResult(context, R.string.share_failed);
			}

			public void onCancel(Platform p, int action) {
				notifyResult(context, R.string.share_canceled);
			}
		});
		platform.share(params);
	}

	private void notifyResult(Context context, int messageId) {
		String message = context.getString(messageId);
		if (mNotifyIcon == 0) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			return;
		}
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created on every report; registering an existing channel id again keeps a
		// single channel.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mNotifyTitle,
				NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(mNotifyIcon)
				.setContentTitle(mNotifyTitle)
				.setContentText(message)
				.setAutoCancel(true)
				.build();
		// The id is fixed, so each new result replaces the previous notification.
		nm.notify(NOTIFICATION_ID, notification);
	}
}
