package com.mivorio.dev679314.app844633;

import android.widget.Toast;

final class Audio377876$19
implements Runnable {
    final Audio377876 audio377876;

    Audio377876$19(Audio377876 audio) {
        this.audio377876 = audio;
    }

    @Override
    public final void run() {
        this.audio377876.removeDialog(3);
        // The length argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio377876, R.string.unable_to_get_track_info, 1).show();
    }
}
