/*
 * Exposes the injected test management service through a static getter. The single static instance
 * is built when the class loads, and its constructor asks the global Guice injector to call the
 * @Inject setter, so that injector must already exist at that point.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.platform.guice.internal.GuicePlatform;

public class TestManagementServiceHelper {
    private static TestManagementServiceHelper instance = new TestManagementServiceHelper();
    private ITestManagementService testService;

    public TestManagementServiceHelper() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setTestManagementService(ITestManagementService s) {
        testService = s;
    }

    public static ITestManagementService getTestManagementService() {
        return instance.testService;
    }

}
