/*
 * Parses the recent test runs macro's parameters and runs the query that supplies its test runs.
 * The constructor reads the project, falling back to a second parameter name, then an optional
 * status checked against the project's "testing/testrun-status" enumeration. It also reads top
 * (default 50), a free query and executed, and registers each in the inherited list. initData
 * joins the user query, a project and non-template filter, an executed condition and a status
 * filter with AND, then asks IDataService for the total count and for at most top runs.
 * getTestRuns and getTotalCount both trigger initData on first use and share its stored results.
 */
package com.cydevia.alm.ui.server.wiki.recenttestruns;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.ui.server.wiki.macro.AbstractMacroParameters;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.ProjectParameter;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RecentTestrunsParameters extends AbstractMacroParameters {

	private static final String PARAM_PROJECT_DEF = "";
	private static final String PARAM_PROJECT = "project";
	private static final String PARAM_STATUS = "status";
	private static final String PARAM_EXECUTED = "executed";
	private static final String PARAM_QUERY = "query";
	private static final String PARAM_TOP = "top";
	private static final int defaultTop = 50;

	private ProjectParameter projectParameter;
	private MacroParameter<Integer> topParameter;
	private MacroParameter<IEnumOption> statusParameter;
	private MacroParameter<String> queryParameter;
	private MacroParameter<Integer> executedParameter;

	private Collection<ITestRun> testRuns;
	private int count;

	public RecentTestrunsParameters(@NotNull MacroContext context, @NotNull PlainMacro plainMacro) {
		super(context, plainMacro);

		PlainMacroParameter projectMacroParameter = parametersAccessor.getParameter(PARAM_PROJECT);

		// When the named project parameter has no value, the project is read from the other
		// parameter name instead.
		if (projectMacroParameter.getValue() == null) {
			projectMacroParameter = parametersAccessor.getParameter(PARAM_PROJECT_DEF);
		}

		parameters.add(projectParameter = parameterFactory.projectParameterRequired(projectMacroParameter));

		// The status enumeration is fetched from the project id before the status is parsed, so
		// the project parameter must already resolve here.
		IEnumeration statusEnumeration = context.getObjectResolver().getEnumeration(projectParameter.getProjectId(), "testing/testrun-status");

		PlainMacroParameter statusMacroParameter = parametersAccessor.getParameter(PARAM_STATUS);
		// The status parameter is created and registered only when a status is given; otherwise
		// the field stays null and getStatus returns null.
		if (statusMacroParameter.getValue() != null) {
			parameters.add(statusParameter = parameterFactory.enumParameterRequired(statusMacroParameter, statusEnumeration));
		}

		PlainMacroParameter topMacroParameter = parametersAccessor.getParameter(PARAM_TOP);
		parameters.add(topParameter = this.parameterFactory.positiveIntegerParameter(topMacroParameter, defaultTop));

		PlainMacroParameter queryParameter = parametersAccessor.getParameter(PARAM_QUERY);
		parameters.add(this.queryParameter = parameterFactory.stringParameter(queryParameter, null));

		PlainMacroParameter executedParameter = parametersAccessor.getParameter(PARAM_EXECUTED);
		// executed has no default, so getExecuted may return null and initData then leaves out the
		// executed condition.
		this.parameters.add(this.executedParameter = this.parameterFactory.positiveIntegerParameter(executedParameter, null));
	}

	private IProject getProject() {
		return projectParameter.getValue();
	}

	public int getTop() {
		// topParameter was created with default 50, which is what notNull relies on when the macro
		// gives no top.
		return ObjectUtils.notNull(topParameter.getValue());
	}

	public boolean hasPermissions() {
		return projectParameter.hasPermissions();
	}

	public Integer getExecuted() {
		return executedParameter.getValue();
	}

	public String getQuery() {
		return queryParameter.getValue();
	}

	public Collection<ITestRun> getTestRuns() {
		// A null testRuns marks that the query has not run yet; both getters test this same field,
		// so the count and list come from one initData call.
		if (testRuns == null) {
			initData();
		}
		return testRuns;
	}

	public int getTotalCount() {
		if (testRuns == null) {
			initData();
		}
		return count;
	}

	public String getProjectId() {
		return getProject().getId();
	}

	public String getStatus() {
		return statusParameter == null ? null : statusParameter.getRequiredValue().getId();
	}

	private void initData() {
		List<String> parts = new ArrayList<String>();
		String query = getQuery();
		if (query != null) {
			// The user query is wrapped in parentheses so its own OR terms stay grouped. Example:
			// "a OR b" in project p becomes "(a OR b) AND (project.id:p AND NOT isTemplate:true)".
			query = "(" + query + ")";
			parts.add(query);
		}
		parts.add("(project.id:" + getProjectId() + " AND NOT " + "isTemplate" + ":true)");

		if (getExecuted() != null) {
			parts.add(JSTestRun.queryExecutedIn(getExecuted().intValue()));
		}

		String status = getStatus();
		if (status != null) {
			parts.add("(status:" + status + ")");
		}

		String resultQuery = JSSharedUtil.join(parts, " AND ");

		IDataService manager = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

		// count is the number of all matching runs regardless of top; the renderer shows it as the
		// total in its bottom link.
		count = manager.getInstancesCount("TestRun", resultQuery);

		// The search uses the same query as the count, sorts by "~created" and passes top as the
		// result limit.
		testRuns = manager.searchInstances("TestRun", resultQuery, "~created", getTop());
	}

	public IEnumeration getResultEnumeration() {
		// The enumeration is looked up on every call; the renderer calls it once in its
		// constructor.
		return context.getObjectResolver().getEnumeration(projectParameter.getProjectId(), "testing/test-result");
	}

	public MacroContext getContext() {
		return this.context;
	}
}
