/* Part of the Robolectric host that stands in for Android (stubs/host); not part of the app. */
package jp.co.braviro.members;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Loads org.apache.http.* from the test class path (httpclient 4.5.14) instead of android-all's partial stubs. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.http")
            // packagesToNotAcquire is not part of InstrumentationConfiguration.equals(), so a sandbox made
            // for a plain RobolectricTestRunner would be reused; a class entry makes the key differ.
            .doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient")
            .build();
    }
}
