package com.TalleTra.Song;

import android.widget.Toast;

final class Audio526654$19 implements Runnable {
    final Audio526654 audio;

    Audio526654$19(Audio526654 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports the failure with a toast instead of the info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
