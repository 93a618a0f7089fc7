package cn.net.dalralor.adsdk.ad.impls.aggregate.splash;

/**
 * 开屏请求状态，主线程和轮询线程都会读写
 */
public class SplashManager {

    public enum ProcessStatus {
        PENDING, PROCESSING, SUCCESS
    }

    private volatile ProcessStatus requestsType = ProcessStatus.PENDING;

    public ProcessStatus getRequestsType() {
        return requestsType;
    }

    public void setRequestsType(ProcessStatus requestsType) {
        this.requestsType = requestsType;
    }
}
