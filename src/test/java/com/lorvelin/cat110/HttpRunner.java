package com.lorvelin.cat110;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** The one runner of every test: loads org.apache.http.* from the classpath instead of android-all's old copies. */
public class HttpRunner extends RobolectricTestRunner {
    public HttpRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The builder starts from the default config, so every other rule stays as it was; only
        // org.apache.http goes to the parent loader.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                // packagesToNotAcquire is not part of InstrumentationConfiguration.equals(): without a class
                // entry this config would share the default sandbox's cache key.
                .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier")
                .build();
    }
}
