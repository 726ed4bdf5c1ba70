// Replacement for the maker's language common library (com.fenrorex.langcommon): dialog with settable texts and clicks.
package com.fenrorex.langcommon.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class CommonDialog extends Dialog {

    public interface onCommonDialogClickListener {
        void onClick(CommonDialog dialog, View view);
    }

    public CommonDialog(Context context, int layoutId) {
        super(context);
        setContentView(layoutId);
    }

    public void setText(int viewId, String text) {
        TextView view = findViewById(viewId);
        if (view != null) view.setText(text);
    }

    public void setOnClickListener(int viewId, onCommonDialogClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) view.setOnClickListener(v -> listener.onClick(this, v));
    }
}
