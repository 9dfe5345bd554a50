/*
 * Writes the pending bitmap as a JPEG at quality 90 to the document URI returned by the picker,
 * off the UI thread. It then posts either the saved dialog or the save error dialog back to the
 * activity.
 */
package com.rennenia.laserlevel.activity;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

class SaveBitmapThread extends Thread
{
	final Intent intent;
	final SaveImageActivity activity;

	SaveBitmapThread(final SaveImageActivity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		try
		{

			OutputStream os = activity.getContentResolver().openOutputStream(intent.getData());
			try
			{
				// A null pendingBitmap throws here and ends in the same error dialog as a failed
				// write.
				if (!SaveImageActivity.pendingBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os))
				{
					throw new IOException("The image could not be written");
				}

				activity.runOnUiThread(new NotifySavedRunnable(this));

			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				activity.runOnUiThread(activity::showSaveErrorDialog);
			}
			finally
			{
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException exception)
					{
						exception.printStackTrace();
					}
				}

			}


		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			// Reached when opening the output stream itself fails.
			activity.runOnUiThread(activity::showSaveErrorDialog);
		}
		super.run();

	}
}
