package com.mivorio.dev679314.app844633;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class Audio377660$19 implements Runnable
{

	Audio377660$19(Audio377876 audio)
	{
		super();
		this.audio = audio;
	}

	final Audio377876 audio;

	public final void run()
	{
		audio.removeDialog(Audio377876.DIALOG_WAIT_FOR_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
