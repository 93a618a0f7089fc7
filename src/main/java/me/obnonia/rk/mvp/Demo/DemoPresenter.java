/*
 * Presenter that attaches the given DemoView on construction through BasePresenter's attachView.
 */
package me.obnonia.rk.mvp.Demo;

import android.content.Context;

import java.util.Map;

import me.obnonia.rk.base.BasePresenter;

public class DemoPresenter extends BasePresenter<DemoView> {


    public DemoPresenter(DemoView demoView) {

        attachView(demoView);
    }

    public void Login(Context mContext, Map map) {

    }

}
