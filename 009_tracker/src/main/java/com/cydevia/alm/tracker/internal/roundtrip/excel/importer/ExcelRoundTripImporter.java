package com.cydevia.alm.tracker.internal.roundtrip.excel.importer;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommandFactory;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.guice.internal.GuicePlatform;

import javax.inject.Inject;

/**
 * Factory creating Excel round-trip import commands.
 *
 */
public class ExcelRoundTripImporter implements IImportCommandFactory {

	/**
	 * Parameter name for choosing to overwrite conflicts during import.
	 */
	public static final String PARAM_OVERWRITE_CONFLICTS = "overwrite_conflicts";

	private ITrackerService trackerService;
	private ITestManagementService testService;
	private IProjectService projectService;
	private ITransactionService txService;

	/**
	 * Injection happens at construction, so the services are filled in before any setter call or
	 * command creation.
	 */
	public ExcelRoundTripImporter() {
		// this autowires services
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	/**
	 * Sets the service which provides access to tracker.
	 *
	 * @param trackerService Implementation of {@link ITrackerService}
	 */
	public void setTrackerService(ITrackerService trackerService) {
		// Without @Inject, this service is set only by an explicit call.
		this.trackerService = trackerService;
	}

	/**
	 * Sets the service which provides access to TestCases.
	 *
	 * @param testService Implementation of {@link ITestManagementService}
	 */
	@Inject
	public void setTestCaseService(ITestManagementService testService) {
		this.testService = testService;
	}

	/**
	 * Sets the service which provides access to projects.
	 *
	 * @param projectService Implementation of {@link IProjectService}
	 */
	public void setProjectService(IProjectService projectService) {
		this.projectService = projectService;
	}

	/**
	 * Sets the service which provides access to transactions.
	 *
	 * @param txService Implementation of {@link ITransactionService}
	 */
	public void setTransactionService(ITransactionService txService) {
		this.txService = txService;
	}

	@Override
	public IImportCommand createImportCommand() {
		// Each command gets the services held at creation time; services set later do not reach
		// earlier commands.
		ExcelRoundTripImportCommand command = new ExcelRoundTripImportCommand();
		command.setTrackerService(trackerService);
		command.setProjectService(projectService);
		command.setTransactionService(txService);
		command.setTestCaseService(testService);
		return command;
	}

}
