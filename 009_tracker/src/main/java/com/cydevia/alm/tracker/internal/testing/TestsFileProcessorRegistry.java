/*
 * Lazily created singleton that indexes the injected TestsFileProcessorContribution set by
 * contribution id and creates a processor for a given id, or returns null when no contribution has
 * that id.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.ITestsFileProcessor;
import com.cydevia.alm.tracker.TestsFileProcessorContribution;
import com.cydevia.platform.guice.internal.GuicePlatform;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class TestsFileProcessorRegistry {
    @Inject
    private Set<TestsFileProcessorContribution> contributions;
    private Map<String, TestsFileProcessorContribution> map = new LinkedHashMap<String, TestsFileProcessorContribution>();

    private TestsFileProcessorRegistry() {
        // Member injection has to run first, since the loop reads the injected contributions
        // field.
        GuicePlatform.getGlobalInjector().injectMembers(this);
        for (TestsFileProcessorContribution contribution : contributions) {
            // With duplicate ids, the contribution met later in the set's iteration replaces the
            // earlier one.
            map.put(contribution.getId(), contribution);
        }
    }

    public ITestsFileProcessor create(String id) {
        TestsFileProcessorContribution contribution = map.get(id);
        if (contribution != null) {
            return contribution.create();
        }
        return null;
    }

    private static class Holder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization builds the registry exactly once.
         */
        public static final TestsFileProcessorRegistry instance = new TestsFileProcessorRegistry();
    }

    public static TestsFileProcessorRegistry getInstance() {
        return Holder.instance;
    }

}
