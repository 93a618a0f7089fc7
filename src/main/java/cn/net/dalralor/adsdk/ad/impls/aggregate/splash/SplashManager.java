/*
 * Holds the splash request status for threads that share it. volatile makes each single read or
 * write visible across threads, while a get followed by a set is two separate steps.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.splash;

/**
 * 开屏请求状态，主线程和轮询线程都会读写
 */
public class SplashManager {

    public enum ProcessStatus {
        /**
         * A new manager starts at PENDING.
         */
        PENDING, PROCESSING, SUCCESS
    }

    private volatile ProcessStatus requestStatus = ProcessStatus.PENDING;

    public ProcessStatus getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(ProcessStatus requestStatus) {
        this.requestStatus = requestStatus;
    }
}
