package org.galrovia.bible;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app under Robolectric (robolectric.properties): after each test the host ends the app's
 * service, as Android ends the process, so the next test starts the app afresh.
 */
public class HostedBibleApp extends BibleApp implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Called after each test, so no service outlives the test that started it.
        AppHost.shutdown();
    }
}
