/*
 * Saves the bitmap held in the static pendingBitmap to a document the user names. onCreate opens
 * the create-document picker when a bitmap is pending, and onActivityResult passes the chosen URI
 * to SaveBitmapThread. That thread then calls getFileName and showSavedDialog, or
 * showSaveErrorDialog, on the UI thread. A denied storage permission leads to a settings dialog,
 * and onResume reopens the picker when the user returns with the permission granted. Either result
 * dialog closes the activity.
 */
package com.rennenia.laserlevel.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.exatools.laserlevel.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.dialog.SavedImageDialog;
import app.dialog.ScreenshotDialog;
import core.AppPreferences;

public class SaveImageActivity extends Activity
{
	private Handler handler;

	/**
	 * Shared with SaveBitmapThread, which reads it on its own thread; nothing here clears it.
	 */
	public static Bitmap pendingBitmap;
	/**
	 * Set when the user leaves for app settings, so only the next onResume rechecks the
	 * permission.
	 */
	private boolean waitingForSettings;

	@Override
	protected void onDestroy()
	{
		// Store time when activity was destroyed.
		super.onDestroy();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the time is stored before the method returns.
		preferences.edit().putLong("activity_destroy_time", System.currentTimeMillis()).commit();

	}

	/**
	 * Formats the proposed title to one-second resolution, so two saves in the same second suggest
	 * the same name.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	String lastSavedPath = "";
	String lastUriString = "";
	String lastDisplayName = "";

	/**
	 * Prefers the provider's display name for content URIs and otherwise takes the last path
	 * segment; for example, "/pictures/a.jpg" gives "a.jpg". A path with no slash is returned
	 * whole.
	 */
	final String getFileName(final Uri uri)
	{
		String displayName = null;

		if (uri.getScheme().equals("content"))
		{
			final Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
			try
			{
				// A missing or empty cursor leaves displayName null, so the path fallback runs.
				if (cursor != null && cursor.moveToFirst())
				{
					displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			}

			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		if (displayName == null)
		{
			displayName = uri.getPath();
			int cut = displayName.lastIndexOf('/');
			if (cut != -1)
			{
				displayName = displayName.substring(cut + 1);
			}
		}

		return displayName;
	}


	void showSaveErrorDialog()
	{
		final ScreenshotDialog screenshotDialog = new ScreenshotDialog(this)
		{
			@Override
			public void onCancelClicked()
			{
				// Cancelling the error dialog ends the activity.
				finish();


			}
		};
		screenshotDialog.showResult(null);
		screenshotDialog.show();

	}

	final void showSavedDialog(String displayName)
	{
		new SavedImageDialog(this, displayName)
		{
			@Override
			public void onPositiveClicked()
			{
				finish();
			}
		}.show();
	}

	private void showStoragePermissionDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setMessage(R.string.app_requires_external_storage)
			.setNegativeButton(R.string.text_cancel,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				}).setPositiveButton(R.string.button_goto_settings,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							openAppSettings();
							// Note we are waiting for the settings
							waitingForSettings = true;
						}


					}).setCancelable(false).create();
		alertDialog.show();
	}

	private void openAppSettings()
	{
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	public void openSaveDocumentPicker()
	{
		Intent intent;
		Date today = new Date();

		intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// The wildcard type lets the picker accept any document; only the suggested name carries
		// the .jpg extension.
		intent.setType("*/*");

		String fileName = dateFormat.format(today) + ".jpg";
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		// 8978 is the request code that onActivityResult checks for.
		startActivityForResult(intent, 8978);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if(requestCode ==8978)
		{
			// A cancelled picker or missing result data gets the same error dialog as a failed
			// write.
			if(resultCode == RESULT_OK && resultData!=null)
			{
				// The write runs on its own thread and reports back through runOnUiThread.
				new SaveBitmapThread(this,resultData).start();

			}
			else
			{
				showSaveErrorDialog();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		handler = new Handler();
		// Without a pending bitmap the activity opens nothing.
		if (pendingBitmap != null)
		{
			openSaveDocumentPicker();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Both request codes are handled the same way; an empty result array counts as denied.
			case 5234:
			case 5237:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					openSaveDocumentPicker();
				}
				else
				{
					showStoragePermissionDialog();
				}
				break;


		}
	}




	@Override
	protected void onResume()
	{
		super.onResume();

		if (waitingForSettings)
		{

			waitingForSettings = false;
			int statusCode = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (statusCode == PackageManager.PERMISSION_GRANTED)
			{
				openSaveDocumentPicker();


			}

		}
		// The keep-screen-on preference is reapplied on every resume, so a changed setting takes
		// effect when the activity returns.
		if (AppPreferences.getPreferences(this).getBoolean("KeepScreenOn", false))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}


}
