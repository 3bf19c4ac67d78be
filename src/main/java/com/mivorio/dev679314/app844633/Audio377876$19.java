/*
 * Runs when track info cannot be fetched: it closes the wait dialog and shows a long toast
 * explaining that.
 */
package com.mivorio.dev679314.app844633;

import android.widget.Toast;

final class Audio377876$19
implements Runnable {
    final Audio377876 audio;

    Audio377876$19(Audio377876 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio377876.DIALOG_WAIT_FOR_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
