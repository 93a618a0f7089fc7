/*
 * Runs an Alipay SDK payment off the UI thread and turns the raw result string into app-side
 * effects. Execute starts a worker thread that calls PayTask.pay, then sends the result string to
 * mHandler as an RQF_PAY message. The handler runs on the thread whose Looper it was bound to and
 * looks for "9000" in the result. If the shared static AppConfig.isRecharge is set, it records an
 * analytics pageview and resets that flag and AppConfig.classNameList; otherwise it posts a
 * success or failure pay_status event on RxBus. Last, it finishes the given Activity and posts
 * waiting_order.
 */
package me.obnonia.rk.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.util.HashMap;
import java.util.Map;

import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baserx.RxBus;
import me.obnonia.rk.baserx.RxManager;
import me.obnonia.rk.util.DataPointUtils;

public class AliPayTask {
    public static final String TAG = "alipay-sdk";
    /**
     * RQF_PAY and RQF_LOGIN are the message what codes the handler switches on; Execute only ever
     * sends RQF_PAY.
     */
    private static final int RQF_PAY = 1;//支付宝标识
    private static final int RQF_LOGIN = 2;//支付宝标识
    /**
     * info is the order string handed unchanged to PayTask.pay.
     */
    private String info;
    private String orderType;
    private String payTxId;
    /**
     * mContext is both the Activity the SDK runs its payment UI on and the Activity finished once
     * a non-null result arrives.
     */
    private Activity mContext;


    public AliPayTask(Activity mContext, String info, String payTxId, String orderType){
        this.mContext=mContext;
        this.info=info;//订单信息
        this.payTxId=payTxId;//支付流水号
        this.orderType=orderType;//标示是哪里支付的
    }

    /**
     * call alipay sdk pay. 调用SDK支付
     */
    public void Execute() {
        // The try only covers creating and starting the thread; anything thrown inside run()
        // happens on the worker thread and is not caught here.
        try {
            new Thread(){
                @Override
                public void run() {
                    // PayTask.pay blocks until the payment flow ends, so it runs on this worker
                    // thread rather than the UI thread.
                    PayTask aliPay = new PayTask(mContext);
                    String result = aliPay.pay(info,true);
                    Log.i(TAG, "result = " + result);
                    Message msg = new Message();
                    msg.what = RQF_PAY;
                    msg.obj = result;
                    // sendMessage moves the result back to the handler's Looper thread, so the
                    // Toast, finish and bus posts in handleMessage run there instead of on the
                    // worker.
                    mHandler.sendMessage(msg);
                }
            }.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("exception","alipay");
            Toast.makeText(mContext, "Failure calling remote service", Toast.LENGTH_SHORT).show();
        }
    }

    //handle返回结果
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            // Result is built for every message, but only the RQF_LOGIN branch reads it; its
            // constructor only stores the string.
            Result result = new Result((String) msg.obj);
            switch (msg.what) {
                case RQF_PAY:
                    Log.e("pay---result", "ok");
                    String payResult = (String) msg.obj;
                    if (payResult != null) {
                        // "9000" is the code Result maps to success; a result such as
                        // "resultStatus={6001};..." falls through to the failure branch.
                        if (payResult.contains("9000")) {
                            // When the recharge flag is set, the outcome is reported only as an
                            // analytics pageview and no pay_status event is posted.
                            if (AppConfig.isRecharge) {
                                //充值
                                Map<String, Object> eventPropertiesMap = new HashMap<>();
                                eventPropertiesMap.put("payment_channel", "支付宝");
                                eventPropertiesMap.put("payment_result", "支付成功");
                                eventPropertiesMap.put("$title", "支付结果");

                                eventPropertiesMap.put("union_course_names", AppConfig.classNameList);
                                DataPointUtils.addSensorsPageview(eventPropertiesMap);
                                // Both shared statics are cleared after reporting, so a later
                                // course purchase is not taken for a recharge or tagged with stale
                                // course names.
                                AppConfig.isRecharge = false;
                                AppConfig.classNameList = null;
                            } else {
                                //购课
                                RxBus.getInstance().post("pay_status", "success");
                            }
                        } else {
                            if (AppConfig.isRecharge) {
                                //充值
                                Map<String, Object> eventPropertiesMap = new HashMap<>();
                                eventPropertiesMap.put("payment_channel", "支付宝");
                                eventPropertiesMap.put("payment_result", "支付失败");
                                eventPropertiesMap.put("$title", "支付结果");

                                eventPropertiesMap.put("union_course_names", AppConfig.classNameList);
                                DataPointUtils.addSensorsPageview(eventPropertiesMap);
                                AppConfig.isRecharge = false;
                                AppConfig.classNameList = null;
                            } else {
                                //购课
                                RxBus.getInstance().post("pay_status", "failed");
                            }
                        }
                        // Reached after both success and failure, but not when payResult is null,
                        // in which case the Activity stays open and waiting_order is not posted.
                        mContext.finish();
                        new RxManager().post("waiting_order", "");
                    }
                    break;
                case RQF_LOGIN:
                    // getResult returns the memo text sliced out of the raw result.
                    Toast.makeText(mContext, result.getResult(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


}
