/*
 * Holds the parameters of the tests execution button macro: a required test run, an optional
 * document, a query and a sort field. The getters derive the effective document, falling back to
 * the test run's own document. They also derive the query the button should use, choosing between
 * a document filter and a project-scoped query. Validation stops at a missing project, rejects
 * sorting when a resolvable document is in play, and then adds the inherited checks. The document
 * parameter is built with the test run's project, so the test run parameter is created first.
 */
package com.cydevia.alm.ui.server.wiki.testsexecutionbutton;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.ui.server.wiki.macro.AbstractMacroParameters;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.parameters.DocumentParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.TestRunParameter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestsExecutionButtonParameters extends AbstractMacroParameters {

    private TestRunParameter testRunParameter;
    private MacroParameter<String> queryParameter;
    private MacroParameter<String> sortParameter;
    private DocumentParameter documentParameter;

    public TestsExecutionButtonParameters(@NotNull MacroContext context, @NotNull PlainMacro plainMacro) {
        super(context, plainMacro);
        parameters.add(testRunParameter = parameterFactory
                .testRunParameterRequired(parametersAccessor.getDefaultParameter("testrun", "testRun")));
        parameters.add(documentParameter = parameterFactory
                .documentParameter(parametersAccessor.getParameter("document"), testRunParameter.getProjectId()));
        parameters.add(queryParameter = parameterFactory
                .stringParameter(parametersAccessor.getParameter("query"), null));
        parameters.add(sortParameter = parameterFactory.stringParameter(parametersAccessor.getParameter("sortby"), null));
    }

    public ITestRun getTestRun() {
        return testRunParameter.getValue();
    }

    public String getProjectId() {
        ITestRun testRun = getTestRun();
        return testRun != null ? testRun.getProjectId() : null;
    }

    public IModule getDocument() {
        IModule document = documentParameter.getValue();
        // An explicit document wins; otherwise the test run's document is used, and the result is
        // null when neither exists.
        if (document == null && getTestRun() != null) {
            document = getTestRun().getDocument();
        }
        return document;
    }

    public String getDocumentName() {
        IModule document = getDocument();
        // An unresolvable document counts as absent here, so validate blocks sortby only for a
        // document that resolves.
        return (document != null && !document.isUnresolvable()) ? document.getId() : null;
    }

    public String getSpaceName() {
        IModule document = getDocument();
        // The space is the first component of the document's location.
        return (document != null && !document.isUnresolvable()) ? document.getModuleLocation().getComponent(0) : null;
    }

    public String getQuery() {
        ITestRun testRun = getTestRun();
        if (testRun == null) {
            throw new IllegalStateException("testrun is null");
        }
        // There are four cases. With a document, a blank query gets the run's not-executed filter,
        // and a non-blank query is used verbatim. Without a document, a blank query gets the run's
        // not-executed query, and any other query is scoped to the project: project P with
        // type:testcase gives project.id:P AND (type:testcase).
        if (getDocument() != null) {
            if (isEmptyQuery()) {
                return testRun.createFilterForNotExecutedTestCases();
            } else {
                return queryParameter.getValue();
            }
        } else {
            if (isEmptyQuery()) {
                return testRun.createQueryForNotExecutedTestCases();
            } else {
                return "project.id:" + getProjectId() + " AND (" + queryParameter.getValue() + ")";
            }
        }
    }

    @Nullable
    public String getQueryFromParameter() {
        if (isEmptyQuery()) {
            return null;
        } else {
            return queryParameter.getValue();
        }
    }

    private boolean isEmptyQuery() {
        String query = queryParameter.getValue();
        // Whitespace-only text counts as empty, just like null.
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    public String getSortby() {
        return sortParameter.getValue();
    }

    @Override
    @NotNull
    public Map<String, String> validate() {
        Map<String, String> errors = new LinkedHashMap<String, String>();
        // Without a project no other check is run, so only this error is returned.
        if (testRunParameter.getProjectId() == null) {
            errors.put("testrun", localization().getString("macroParameter.project.notSpecified"));
            return errors;

        }
        if (getSortby() != null) {
            if (getDocumentName() != null) {
                errors.put("sortby", localization().getString("macro.validation.canNotSortInDocument"));
            }
        }
        // The LinkedHashMap keeps this macro's errors ahead of the inherited ones.
        errors.putAll(super.validate());
        return errors;
    }

    public boolean hasPermissions() {
        return testRunParameter.hasPermissions();
    }

    MacroContext getMacroContext() {
        return context;
    }

    public boolean isDocumentOrQueryConfigured() {
        // Reads the raw parameter values, so a document inherited from the test run does not
        // count, while a blank but non-null query does.
        return !(documentParameter.getValue() == null && queryParameter.getValue() == null);

    }
}
