/*
 * An ad that is loaded in one step and shown in a later one.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate;

public interface IBaseAggrAd {
    void load();

    void show();
}
