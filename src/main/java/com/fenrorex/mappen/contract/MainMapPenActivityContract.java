/*
 * Groups the abstract view, presenter and model types of the fence screen; the view reports load
 * and create results as success and failure pairs.
 */
package com.fenrorex.mappen.contract;

import android.content.Context;

import com.fenrorex.mappen.entity.MainPenModel;
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate;
import com.fenrorex.moui.common.acitivity.MVPActivity;
import com.fenrorex.moui.common.mvp.IPresenter;

import java.util.Map;

/** The fence screen's view, presenter and model. */
public final class MainMapPenActivityContract {
    private MainMapPenActivityContract() {
    }

    public static abstract class ViewApi extends MVPActivity<PreseneterApi> {
        public abstract void getMapPenDataSuccess(MainPenModel bean);

        public abstract void getMapPenDataFailed();

        public abstract void createMapPenSuccess();

        public abstract void createMapPenFailed();
    }

    public static abstract class PreseneterApi implements IPresenter {
        /**
         * Typed as Object; subclasses choose what they store.
         */
        protected Object mModel;

        public abstract void createMapPen(Map<String, Object> params);

        public abstract void getMapPenData(Map<String, Object> params);

        /**
         * Empty default, so presenters holding nothing to release need not override it.
         */
        @Override
        public void onDestroy() {
        }
    }

    /**
     * Declares only the load; saving a fence goes through CreateAndUpdateModel, which implements
     * no interface here.
     */
    public interface ModelApi {
        void getMapPenData(Context context, Map<String, Object> params, HttpCallBackDecorate callback);
    }
}
