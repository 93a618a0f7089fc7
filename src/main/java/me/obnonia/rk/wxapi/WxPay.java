package me.obnonia.rk.wxapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baserx.RxBus;

/**
 * WeChat pay: builds a PayReq from the server's pay params and hands it to WeChat. The result
 * comes back through WeChat's pay callback; a request WeChat does not take is reported at once
 * as "pay_status" "failed".
 */
public class WxPay {
    private final IWXAPI api;

    public WxPay(Context context) {
        api = WXAPIFactory.createWXAPI(context, AppConfig.wechat);
        api.registerApp(AppConfig.wechat);
    }

    public void pay(String payParams) {
        PayReq req = new PayReq();
        try {
            JSONObject json = new JSONObject(payParams);
            req.appId = json.optString("appid", AppConfig.wechat);
            req.partnerId = json.optString("partnerid");
            req.prepayId = json.optString("prepayid");
            req.packageValue = json.optString("package", "Sign=WXPay");
            req.nonceStr = json.optString("noncestr");
            req.timeStamp = json.optString("timestamp");
            req.sign = json.optString("sign");
        } catch (JSONException e) {
            Log.e("WxPay", "bad pay params", e);
            RxBus.getInstance().post("pay_status", "failed");
            return;
        }
        if (!api.sendReq(req)) {
            RxBus.getInstance().post("pay_status", "failed");
        }
    }
}
