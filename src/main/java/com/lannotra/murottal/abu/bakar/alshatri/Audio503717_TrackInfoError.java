package com.lannotra.murottal.abu.bakar.alshatri;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class Audio503717$19 implements Runnable {
    final Audio503717 audio;

    Audio503717$19(Audio503717 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
