// Replacement for the maker's language common library (com.fenrorex.langcommon): ready-made dialogs.
package com.fenrorex.langcommon.util;

import android.app.Activity;

import com.fenrorex.intercom.R;
import com.fenrorex.langcommon.view.CommonDialog;

public class DialogHelper {
    /** Builds the exit dialog and shows it at once (callers never call show()). */
    public static CommonDialog createExitDialog(Activity activity) {
        CommonDialog dialog = new CommonDialog(activity, R.layout.common_exit_dialog);
        dialog.show();
        return dialog;
    }
}
