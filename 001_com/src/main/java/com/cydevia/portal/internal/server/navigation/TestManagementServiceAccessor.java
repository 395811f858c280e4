/*
 * Holds an ITestManagementService that the global Guice injector supplies through the @Inject
 * setter.
 */
package com.cydevia.portal.internal.server.navigation;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.platform.guice.internal.GuicePlatform;

public class TestManagementServiceAccessor {
    
    ITestManagementService testingService;

    public TestManagementServiceAccessor()
    {
        // Injection runs inside the constructor, so the service is set before any caller can use
        // the getter.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }
    
    public ITestManagementService getTestingService() {
        return testingService;
    }

    
    @Inject
    public void setTestingService(ITestManagementService testingService) {
        this.testingService = testingService;
    }
    

}
