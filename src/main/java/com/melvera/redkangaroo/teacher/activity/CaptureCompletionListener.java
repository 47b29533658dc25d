/*
 * When playback ends it rewinds the player to the start, so a later start plays from the beginning
 * without reloading.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.media.MediaPlayer;

class CaptureCompletionListener implements MediaPlayer.OnCompletionListener {

    final CaptureActivity activity;

    CaptureCompletionListener(final CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.seekTo(0);
    }
}
