// Replacement for the maker's UI base library (com.fenrorex.moui): presenter interface.
package com.fenrorex.moui.common.mvp;

public interface IPresenter {
    void onDestroy();
}
