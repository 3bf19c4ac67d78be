package com.mivorio.dev679314.app844633;

import android.widget.Toast;

/**
 * Failure path: it drops the wait dialog and shows an error toast instead of track info.
 */
final class Audio378043$19 implements Runnable {
    final Audio377876 audio;

    Audio378043$19(Audio377876 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio377876.DIALOG_WAIT_FOR_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
