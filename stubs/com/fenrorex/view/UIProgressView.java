// Replacement for the maker's view library (com.fenrorex.view): loading indicator wrapping a Dialog with a ProgressBar.
package com.fenrorex.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class UIProgressView {
    private final Dialog mDialog;

    public UIProgressView(Context context) {
        mDialog = new Dialog(context);
        mDialog.setContentView(new ProgressBar(context));
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public UIProgressView setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
