package com.fenrorex.intercom.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.fenrorex.logger.Logger;

/**
 * A LinearLayoutManager that survives the list changing under a layout pass: the
 * IndexOutOfBoundsException RecyclerView throws then is caught and logged.
 */
public class CatchLinearLayoutManager extends LinearLayoutManager {

    public CatchLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is swallowed. Any other exception from the layout pass
        // still propagates.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.w("CatchLinearLayoutManager: " + e.getMessage());
        }
    }
}
