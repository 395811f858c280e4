// Stand-in for the rendering provider the web front sets (001_com's RenderingProviderImpl, out with 001's read-only
// transaction chain): links and records as plain text, rich text handed on as it is; test parameter names read from
// the parameter spans of the text.
package com.cydevia.alm.server;

import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PlainRenderingProvider implements RenderingProvider.IRenderingProvider {

    /** The class of the span that stands for a test parameter, its name in data-name. */
    private static final String TEST_PARAMETER_CLASS = "cydevia-rte-testParameter";

    @Override
    public String renderWorkItem(IWorkItem workItem, String fieldId, String url) {
        return workItem.getId() + " - " + workItem.getTitle();
    }

    @Override
    public String getWorkItemDocumentLink(IWorkItem workItem, Map<String, String> arguments) {
        return workItem.getProjectId() + "/" + workItem.getId();
    }

    @Override
    @NotNull
    public String renderCydeviaLink(@NotNull IWorkItem workItem, @NotNull String linkText) {
        return linkText;
    }

    @Override
    @NotNull
    public String renderTestCaseLink(@NotNull ITestRecord testRecord, boolean shortTestCase, @NotNull IContextId context) {
        return testRecord.getTestCaseWithRevision().getId();
    }

    @Override
    @NotNull
    public String renderTestRunLink(@NotNull ITestRun testRun, boolean shortTestRun, @NotNull IContextId context) {
        return testRun.getId();
    }

    @Override
    @NotNull
    public String renderTestRecord(@NotNull ITestRecord testRecord, @Nullable String hyperlinkTemplate) {
        return testRecord.getTestCase().getId() + (testRecord.getResult() == null ? "" : ": " + testRecord.getResult().getName());
    }

    @Override
    @NotNull
    public Set<String> getTestParameterNames(@NotNull String html) {
        Set<String> names = new LinkedHashSet<>();
        for (Element span : new Source(html).getAllElements("span")) {
            String name = span.getAttributeValue("data-name");
            if (TEST_PARAMETER_CLASS.equals(span.getAttributeValue("class")) && name != null) {
                names.add(name);
            }
        }
        return names;
    }

    @Override
    @NotNull
    public String renderTestParameter(@NotNull IWorkItem testCase, @NotNull String parameterName) {
        return parameterName;
    }

    @Override
    @NotNull
    public RenderingProvider.ITestStepsRenderer getTestStepsRenderer(@Nullable ITestRun testRun, @NotNull IWorkItem testCase,
            @Nullable ITestRecord testRecord) {
        return new RenderingProvider.ITestStepsRenderer() {
            @Override
            public boolean hasMissingParameters() {
                return false;
            }

            @Override
            @NotNull
            public Text renderTestStepValue(@Nullable Text value) {
                return value == null ? Text.html("") : value;
            }
        };
    }
}
