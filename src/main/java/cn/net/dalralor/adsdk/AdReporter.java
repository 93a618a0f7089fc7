/*
 * Writes ad events to the log. Each public method passes a fixed event name (click, request,
 * success or show) and its three ids to report, which forms one info line under the tag NxAdSDK.
 * LogUtils.i writes only while its debug flag is on, so with debug off these events leave no
 * trace.
 */
package cn.net.dalralor.adsdk;

import cn.net.dalralor.adsdk.library.utils.LogUtils;

/**
 * 广告事件上报：点击、请求、加载成功、展示
 */
public class AdReporter {
    public static void reportClick(String placeId, String adxId, String sequenceId) {
        report("click", placeId, adxId, sequenceId);
    }

    public static void reportRequest(String placeId, String adxId, String sequenceId) {
        report("request", placeId, adxId, sequenceId);
    }

    public static void reportSuccess(String placeId, String adxId, String sequenceId) {
        report("success", placeId, adxId, sequenceId);
    }

    public static void reportShow(String placeId, String adxId, String sequenceId) {
        report("show", placeId, adxId, sequenceId);
    }

    private static void report(String event, String placeId, String adxId, String sequenceId) {
        // placeId is printed as place and adxId as source, for example "report show place=p1
        // source=gdt sequence=s1".
        LogUtils.i("NxAdSDK", "report " + event + " place=" + placeId + " source=" + adxId + " sequence=" + sequenceId);
    }
}
