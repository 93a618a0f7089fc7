/*
 * View contract whose getDataSuccess receives the HTTP response wrapping a UserInfoBean.
 */
package me.obnonia.rk.mvp.Demo;

import me.obnonia.rk.api.HttpResponse;
import me.obnonia.rk.base.BaseView;
import me.obnonia.rk.bean.oldbeans.UserInfoBean;

public interface DemoView extends BaseView {

    void getDataSuccess(HttpResponse<UserInfoBean> userLoginBean);

}
