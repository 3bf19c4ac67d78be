package com.mivorio.dev679314.app844633;

import android.widget.Toast;

/**
 * Failure path: it drops dialog 3 and shows an error toast instead of track info.
 */
final class Audio378043$19 implements Runnable {
    final Audio377876 this$0;

    Audio378043$19(Audio377876 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
