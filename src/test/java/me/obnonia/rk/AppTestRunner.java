package me.obnonia.rk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/** Robolectric's runner, with the server stand-in started on a free 127.0.0.1 port before the app boots and the app's
 * settings pointed at it; the server is one instance shared with the tests inside the sandbox. */
public class AppTestRunner extends RobolectricTestRunner {
    private static StubServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    public static synchronized StubServer server() {
        if (server == null) {
            server = new StubServer(0);
            server.start();
            System.setProperty("rk.api.base", server.baseUrl());
            System.setProperty("rk.rsa.publicKey", StubServer.publicKeyBase64());
            System.setProperty("rk.oss.endpoint", server.baseUrl() + "oss");
            System.setProperty("rk.oss.publicUrl", server.baseUrl() + "oss/polaris-public");
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquireClass(AppTestRunner.class)
                .build();
    }
}
