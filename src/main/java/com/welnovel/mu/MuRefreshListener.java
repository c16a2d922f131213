/*
 * Click handler that rebuilds the pre-game screen by calling refresh on the activity it was given.
 */
package com.welnovel.mu;

import android.view.View;

/** Ao tocar, redesenha a tela pré-jogo. */
class MuRefreshListener implements View.OnClickListener {
    final MuStartActivity activity;

    MuRefreshListener(MuStartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.refresh();
    }
}
