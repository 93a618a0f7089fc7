/*
 * Wraps another Retrofit CallAdapter.Factory so that each call carries the user session captured
 * when it was adapted and reports which token it was sent with. adapt asks the optional
 * SessionSupplier for a snapshot and wraps the Retrofit Call in RequestTokenCall. Around execute,
 * enqueue and request, that wrapper puts the snapshot in a thread-local, where withCapturedSession
 * can tag the OkHttp Request being built on the same thread. After a response, the Bearer token
 * from the sent request's Authorization header is copied into the HttpResponse body's requestToken
 * field.
 */
package me.obnonia.rk.api;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import me.obnonia.rk.baseapp.UserInfo;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

final class RequestTokenCallAdapterFactory extends CallAdapter.Factory {
    interface SessionSupplier {
        UserInfo.SessionSnapshot capture();
    }

    /**
     * Holds a snapshot only while a RequestTokenCall is inside execute, enqueue or request on this
     * thread, and is restored to its previous value afterwards.
     */
    private static final ThreadLocal<UserInfo.SessionSnapshot> CREATING_SESSION = new ThreadLocal<>();

    private final CallAdapter.Factory delegate;
    private final SessionSupplier sessionSupplier;

    /**
     * Without a supplier every snapshot is null, so withCapturedSession passes requests through
     * untagged.
     */
    RequestTokenCallAdapterFactory(CallAdapter.Factory delegate) {
        this(delegate, null);
    }

    RequestTokenCallAdapterFactory(CallAdapter.Factory delegate, SessionSupplier sessionSupplier) {
        this.delegate = delegate;
        this.sessionSupplier = sessionSupplier;
    }

    /**
     * Returns the request unchanged when no snapshot is active; otherwise it returns a copy tagged
     * under the SessionSnapshot class, which can be read back with
     * request.tag(UserInfo.SessionSnapshot.class).
     */
    static Request withCapturedSession(Request request) {
        UserInfo.SessionSnapshot snapshot = CREATING_SESSION.get();
        if (snapshot == null) {
            return request;
        }
        return request.newBuilder()
                .tag(UserInfo.SessionSnapshot.class, snapshot)
                .build();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // A null from the delegate tells Retrofit that this factory cannot handle the return type,
        // so Retrofit moves on to the next factory.
        CallAdapter<?, ?> callAdapter = delegate.get(returnType, annotations, retrofit);
        if (callAdapter == null) {
            return null;
        }
        return withRequestToken(callAdapter);
    }

    private <T, R> CallAdapter<T, R> withRequestToken(CallAdapter<T, R> delegate) {
        return new CallAdapter<T, R>() {
            @Override
            public Type responseType() {
                return delegate.responseType();
            }

            @Override
            public R adapt(Call<T> call) {
                // The snapshot is captured here, when the service method is invoked, not later
                // when the request is actually sent.
                UserInfo.SessionSnapshot snapshot = sessionSupplier == null ? null : sessionSupplier.capture();
                return delegate.adapt(new RequestTokenCall<>(call, snapshot));
            }
        };
    }

    private static final class RequestTokenCall<T> implements Call<T> {
        private final Call<T> delegate;
        private final UserInfo.SessionSnapshot snapshot;

        RequestTokenCall(Call<T> delegate, UserInfo.SessionSnapshot snapshot) {
            this.delegate = delegate;
            this.snapshot = snapshot;
        }

        /**
         * Returns the previous value so that a nested call can put it back afterwards.
         */
        private UserInfo.SessionSnapshot enterSession() {
            UserInfo.SessionSnapshot previous = CREATING_SESSION.get();
            CREATING_SESSION.set(snapshot);
            return previous;
        }

        /**
         * Removes the entry instead of storing null, so a pooled thread is not left holding a
         * ThreadLocal entry once the call ends.
         */
        private void restoreSession(UserInfo.SessionSnapshot previous) {
            if (previous == null) {
                CREATING_SESSION.remove();
            } else {
                CREATING_SESSION.set(previous);
            }
        }

        /**
         * Reads the header from the request recorded on the raw OkHttp response, which can differ
         * from the one Retrofit built, for example after interceptors change headers. Bodies that
         * are not an HttpResponse, including a null body, are left untouched.
         */
        private Response<T> attachRequestToken(Response<T> response) {
            if (response.body() instanceof HttpResponse) {
                ((HttpResponse) response.body()).requestToken =
                        HttpRequest.getBearerToken(response.raw().request().header("Authorization"));
            }
            return response;
        }

        @Override
        public Response<T> execute() throws IOException {
            UserInfo.SessionSnapshot previous = enterSession();
            try {
                return attachRequestToken(delegate.execute());
            } finally {
                restoreSession(previous);
            }
        }

        @Override
        public void enqueue(Callback<T> callback) {
            // The thread-local is set only while delegate.enqueue runs, so only request building
            // done synchronously inside it sees the snapshot; the callbacks arrive later without
            // it.
            UserInfo.SessionSnapshot previous = enterSession();
            try {
                delegate.enqueue(new Callback<T>() {
                    @Override
                    public void onResponse(Call<T> call, Response<T> response) {
                        // Callers receive this wrapper rather than the inner call, so their later
                        // cancel or clone calls still go through it.
                        callback.onResponse(RequestTokenCall.this, attachRequestToken(response));
                    }

                    @Override
                    public void onFailure(Call<T> call, Throwable t) {
                        callback.onFailure(RequestTokenCall.this, t);
                    }
                });
            } finally {
                restoreSession(previous);
            }
        }

        @Override
        public boolean isExecuted() {
            return delegate.isExecuted();
        }

        @Override
        public void cancel() {
            delegate.cancel();
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }

        @Override
        public Call<T> clone() {
            // The clone keeps the original snapshot instead of capturing a new one, so a retried
            // call uses the same session.
            return new RequestTokenCall<>(delegate.clone(), snapshot);
        }

        @Override
        public Request request() {
            // request() may build the request, so it gets the same session scope as execute.
            UserInfo.SessionSnapshot previous = enterSession();
            try {
                return delegate.request();
            } finally {
                restoreSession(previous);
            }
        }
    }
}
