package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.platform.guice.internal.GuicePlatform;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

/**
 * The workflow function allowing the execution of a test in a test run.
 * Data for the test execution is obtained from the given arguments. Possible arguments:
 * 
 *  "templateDefectId" - the id of the defect used as a template,
 *  "field.run" - name of the field which keeps the test run,
 *  "field.result" - name of the field which keeps the test result,
 *  "field.comment" - name of the field which keeps the test execution comment,
 *  "field.retest" - name of the field determining, whether the test needs to be re-executed in test run.
 *
 */
public class ExecuteTestInTestRun implements IFunction<IWorkItem> {

	public static final String RUN_ARG = "field.run"; //$NON-NLS-1$
	public static final String RESULT_ARG = "field.result";  //$NON-NLS-1$
	public static final String RETEST_FIELD_ARG = "field.retest"; //$NON-NLS-1$
	public static final String COMMENT_ARG = "field.comment"; //$NON-NLS-1$
	public static final String TEMPLATE_DEFECT_ID_ARG = "templateDefectId";  //$NON-NLS-1$
	
	
	/**
	 * Filled through setService when the constructor injects members; execute relies on it being
	 * set.
	 */
	private ITestManagementService service;
	
	public ExecuteTestInTestRun() {
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Inject
	public void setService(ITestManagementService service) {
		this.service = service;
	}

	
	@Override
	public void execute(@NotNull ICallContext<IWorkItem> context, @NotNull IArguments arguments) {
		// The cast requires the bound ITestManagementService to also implement
		// ITestManagementInternalService, or execute throws ClassCastException.
		String projectID = context.getTarget().getProject().getId();
		((ITestManagementInternalService) service).processExecuteTestWFAction(projectID, context, arguments);
	}
}
