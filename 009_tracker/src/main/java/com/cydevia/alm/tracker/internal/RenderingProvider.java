/*
 * Holds one process-wide IRenderingProvider in a static field and defines the interfaces for
 * rendering work items, test records, test runs and test steps. Callers install an implementation
 * with setInstance and get it back with getInstance. Both synchronize on the class, so a provider
 * set on one thread is seen by others. getInstance throws until a non-null provider has been set.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class RenderingProvider {

    @Nullable
    private static IRenderingProvider renderingAccessor;

    @NotNull
    public static synchronized IRenderingProvider getInstance() {
        if(renderingAccessor == null) {
            throw new IllegalStateException("rendering provider was not initialized");
        } else {
            return (IRenderingProvider) ObjectUtils.notNull(renderingAccessor);
        }
    }

    /**
     * Passing null removes the current provider, and the previous one is returned so a caller can
     * put it back later.
     */
    public static synchronized IRenderingProvider setInstance(@Nullable IRenderingProvider newRenderingProvider) {
        IRenderingProvider oldRenderingProvider = renderingAccessor;
        renderingAccessor = newRenderingProvider;
        return oldRenderingProvider;
    }

    public interface IRenderingProvider {
        String renderWorkItem(IWorkItem workItem, String fieldId, String url);

        String getWorkItemDocumentLink(IWorkItem workItem, Map<String, String> arguments);

        @NotNull
        String renderCydeviaLink(@NotNull IWorkItem workItem, @NotNull String linkText);

        @NotNull
        String renderTestCaseLink(@NotNull ITestRecord testRecord, boolean shortTestCase, @NotNull IContextId context);

        @NotNull
        String renderTestRunLink(@NotNull ITestRun testRun, boolean shortTestRun, @NotNull IContextId context);

        @NotNull
        String renderTestRecord(@NotNull ITestRecord testRecord, @Nullable String hyperlinkTemplate);

        @NotNull
        Set<String> getTestParameterNames(@NotNull String projectId);

        @NotNull
        String renderTestParameter(@NotNull IWorkItem testCase, @NotNull String parameterName);

        /**
         * testRun and testRecord may be null, while a test case is always required.
         */
        @NotNull
        ITestStepsRenderer getTestStepsRenderer(@Nullable ITestRun testRun, @NotNull IWorkItem testCase, @Nullable ITestRecord testRecord);

        /**
         * Only "cydevia-rte-link" spans with no scope, or an empty one, are given the project ID
         * as their scope. A scope that is already set is never changed.
         */
        default void absolutizeLiveLink(@NotNull Element span, @NotNull String projectId) {
            String classname = span.getAttribute("class");
            if("cydevia-rte-link".equals(classname)) {
                String scope = span.getAttribute("data-scope");
                if(ObjectUtils.emptyString(scope)) {
                    span.setAttribute("data-scope", projectId);
                }
            }

        }
    }

    /**
     * Obtained from getTestStepsRenderer for one test case, with an optional run and record.
     * renderTestStepValue accepts a null value but must never return null.
     */
    public interface ITestStepsRenderer {
        boolean hasMissingParameters();

        @NotNull
        Text renderTestStepValue(@Nullable Text value);
    }
}
