/*
 * Passes each click on an Android view to one ClickCallback, so a handler needn't implement
 * View.OnClickListener itself.
 */
package com.elnonex.monkey.androapp2020.click;

import android.view.View;

public final class ViewClickAdapter implements View.OnClickListener {

    public interface ClickCallback {
        void onViewClick(View view);
    }

    final ClickCallback callback;

    public ViewClickAdapter(ClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is handed over unchanged.
        callback.onViewClick(view);
    }
}
