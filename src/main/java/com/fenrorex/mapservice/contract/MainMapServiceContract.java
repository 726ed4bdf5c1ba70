/*
 * Groups the abstract view, presenter and model types of the nearby-services screen, which loads
 * service points and service categories through separate success and failure callbacks.
 */
package com.fenrorex.mapservice.contract;

import android.content.Context;

import com.fenrorex.mapservice.entity.ServiceClassifyBean;
import com.fenrorex.mapservice.entity.ServicePointBean;
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate;
import com.fenrorex.moui.common.acitivity.MVPActivity;
import com.fenrorex.moui.common.mvp.IPresenter;

import java.util.List;
import java.util.Map;

/** The nearby-services screen's view, presenter and model (Java, so callers may pass Map<String, Any?>). */
public final class MainMapServiceContract {
    private MainMapServiceContract() {
    }

    /**
     * Bound to plain IPresenter rather than to PreseneterApi below, so the screen can hold any
     * presenter.
     */
    public static abstract class ViewApi extends MVPActivity<IPresenter> {
        public abstract void getDefaultDataSuccess(List<ServicePointBean.BodyBean.ServiceListBean> data);

        public abstract void getDefaultDataFailed();

        public abstract void getClassifyDataSuccess(List<ServiceClassifyBean.BodyBean.LbsServiceTypesBean> data);

        public abstract void getClassifyDataFailed();
    }

    public static abstract class PreseneterApi implements IPresenter {
        /**
         * Typed as Object; subclasses choose what they store.
         */
        protected Object mModel;

        public abstract void getDefaultData(Map<String, Object> params);

        public abstract void getClassifyData(Map<String, Object> params);

        @Override
        public void onDestroy() {
        }
    }

    /**
     * Implemented by MainMapServiceModel, which posts each call to its own path; replies come back
     * through the given callback.
     */
    public interface ModelApi {
        void getDefaultData(Context context, Map<String, Object> params, HttpCallBackDecorate callback);

        void getClassifyData(Context context, Map<String, Object> params, HttpCallBackDecorate callback);
    }
}
