/*
 * Carries a finished save back to the UI thread and shows the saved dialog with the written
 * document's display name.
 */
package com.rennenia.laserlevel.activity;

class NotifySavedRunnable implements Runnable
{
	final SaveBitmapThread thread;

	NotifySavedRunnable(SaveBitmapThread thread)
	{
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.activity.showSavedDialog(thread.activity.getFileName(thread.intent.getData()));
	}
}
