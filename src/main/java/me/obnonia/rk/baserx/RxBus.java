/*
 * A single publish subject carries tag and content pairs. Subscribers get only events posted after
 * they subscribe, and the serialized subject lets post be called from any thread.
 */
package me.obnonia.rk.baserx;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 进程内事件总线：按tag分发事件
 */
public class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    private final Subject<Object[]> bus = PublishSubject.<Object[]>create().toSerialized();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void post(String tag, Object content) {
        bus.onNext(new Object[]{tag, content});
    }

    /**
     * 只接收该tag的事件内容
     */
    public Observable<Object> toObservable(String tag) {
        // Content must not be null, because RxJava 2 map rejects a null result.
        return bus.filter(event -> tag.equals(event[0])).map(event -> event[1]);
    }
}
