// Replacement for the maker's UI base library (com.fenrorex.moui): base presenter holding model and view.
package com.fenrorex.moui.common.mvp;

import android.content.Intent;

public abstract class BasePresenter<M extends IModel, V> implements IPresenter {
    protected M mModel;
    protected V mView;

    public void initData(Intent intent) {
    }

    @Override
    public void onDestroy() {
    }
}
