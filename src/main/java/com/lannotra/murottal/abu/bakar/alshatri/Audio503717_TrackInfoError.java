package com.lannotra.murottal.abu.bakar.alshatri;

import android.widget.Toast;

/**
 * Removes the get track info dialog and reports the failure with a long toast.
 */
final class Audio503717_TrackInfoError implements Runnable {
    final Audio503717 audio;

    Audio503717_TrackInfoError(Audio503717 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio503717.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
