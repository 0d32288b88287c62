package it.rawfish.virtualphone;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app as the tests run it (robolectric.properties names it). After each test it waits until no
 * backend request is in flight: Retrofit posts each answer to the main looper, which Robolectric
 * empties between tests, so a late answer no longer reaches the next test's app and settings.
 */
public class TestIAFYApplication extends IAFYApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        // Retrofit names its thread after the request while it runs, and "Retrofit-Idle" just before it posts the answer
        while (System.currentTimeMillis() - quietSince < 100 && System.currentTimeMillis() < end) {
            if (Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                    thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle"))) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
