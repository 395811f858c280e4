package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.JDiv;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * Panel for report presentation
 */
public class SimplePanel extends HTMLComposite {

	/**
	 * CSS bundle
	 */
	protected interface CssBundle extends ClientBundle {
		/**
		 * This GWT RB is used to implement CSS DEFs
		 */
		@Source(value = "SimplePanel.css")
		CSS css();
	}

	/**
	 * CSS DEF interface
	 */
	public interface CSS extends CssResource {
		/**
		 * CSS def
		 * @return def name
		 */
		String Div();

		/**
		 * CSS def
		 * @return def name
		 */
		String MetricPanelCss();
	}

	/**
	 * CSS def bundle
	 */
	private static CssBundle CSSB;

	/**
	 * @return CSS def bundle
	 */
	public static final CSS css() {
		// Lazily creates the bundle and injects the stylesheet once, so later calls return the
		// same CSS without injecting it again.
		if (CSSB == null) {
			CSSB = (CssBundle) com.google.gwt.core.client.GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	/**
	 * The main panel div
	 */
	protected JDiv mainDiv;

	/**
	 * footer to display 
	 */
	public ReportStatusFooter footer;

	/**
	 * checks read access to the report
	 */
	public ReportPolicyChecker policyChecker;

	/**
	 * calculation name used for report updates
	 */
	protected String calculation;

	/**
	 * attached scope
	 */
	public IScope scope;

	/**
	 * GWT RPC service call
	 */
	private ReportsDataServiceAsync reportsService = (ReportsDataServiceAsync) CydeviaRPCRB
			.setTo(GWT.create(ReportsDataService.class));

	/**
	 * is footer visible
	 */
	public boolean showFooter;

	/**
	 * Constructor
	 * @param scope attached scope
	 * @param calculation calculation name
	 * @param showFooter show report footer
	 */
	public SimplePanel(final IScope scope, final String calculation,
			boolean showFooter) {
		// The order matters: policyChecker must exist before createChildren, because createFooter
		// passes it to the footer, and the check runs last because its listener writes into
		// mainDiv.
		super();
		this.scope = scope;
		this.calculation = calculation;
		this.showFooter = showFooter;
		this.policyChecker = new ReportPolicyChecker();

		policyChecker.init(scope);
		policyChecker.addListener(new IPolicyChecker.Listener() {
			@Override
			public void stateUpdated(final IPolicyChecker checker) {
				// Each state change from the checker either shows access denied or reloads the
				// report, so a check that passes more than once reloads the report each time.
				if (!policyChecker.canRead()) {
					showMessage(Localization.getString("definition.accessDenied")); //acccess denied
				} else {
					runReportRefresh();
				}
			}
		});
		createChildren();
		policyChecker.callCheck();
	}

	/**
	 * Create report display UI.It's called from the constructor.
	 */
	public void createChildren() {
		// >> main layout
		setLayout(new RowLayout(true, "0", null,"width:100%;height:100%;"));
		// mainDiv must be created before startProgress, showMessage or a subclass's show write
		// into it.
		mainDiv = new JDiv(null, "width:100%;height:100%;", null);
		addChild(mainDiv, new RowLayout.Data(css().Div()));

		createFooter();
		startProgress();
	}

	/**
	 * Creates report footer
	 * @return created footer
	 */
	protected ReportStatusFooter createFooter() {
		// The footer is always created, because dataLoaded and the update callbacks use it;
		// showFooter only decides whether it is attached.
		footer = new ReportStatusFooter(createUpdateCallback(),
				createRefreshCallback(), createMoreCallback(), policyChecker, null);
		if (showFooter)
			addChild(footer, null);
		return footer;
	}
	
	protected IJSCallback createRefreshCallback() {
		return new IJSCallback() {
			@Override
			public void callBack() {
				runReportRefresh();
			}
		};
	}

	protected IJSCallback createUpdateCallback() {
		return new IJSCallback() {
			@Override
			public void callBack() {
				runReportUpdate();
			}
		};
	}
	
	protected IJSCallback createMoreCallback() {
		return null;
	}
	
	/**
	 *
	 * @param data report data
	 */
	private void dataLoaded(final ReportData data) {
		// Data with exists false gets the no-data message instead of show, but the footer is
		// updated in both cases.
		if (data.exists) {
			show(data); //shows retrieved data
		} else {
			noDataAvailable(); //report does not exist
		}
		footer.update(data); //shows footer information
	}

	/***
	 *
	 * @param data report data
	 */
	public void show(final ReportData data) {
		// implemented in extented panels
	}

	/***
	 *	Runs a report refresh
	 * @param callback call back from the RPC call
	 * @throws Exception report refresh exception
	 */
	protected void runReportRefresh(
			final RPCRegisteredCallback<ReportData> callback) throws Exception {
		// implemented in extented panels
	}

	/**
	 * Shows a message over the panel
	 * @param message message to be shown
	 */
	protected void showMessage(final String message) {
		// The message is put into the HTML without escaping; callers that pass error text escape
		// it first.
		mainDiv.setInnerHTML("<div style='padding:10px;height:100%;'><b>" + message + "</b></div>");
	}

	/**
	 * Show message when the report is not implemented on the server.
	 */
	protected void reportNotImplemented() {
		showMessage(Localization.getString("report.repository.message.notImplemented"));
	}
	
	/**
	 * Show message when the report is not configured.
	 */
	protected void reportNotConfigured() {
		showMessage(Localization.getString("report.repository.message.notConfigured"));
	}
	
	/**
	 * Show message that data does not exists yet.
	 */
	protected void noDataAvailable() {
		showMessage(Localization.getString("report.repository.message.noDataAvailable"));
	}

	/**
	 * Starts report progress display
	 */
	protected void startProgress() {
		IHTMLBuilder builder = new HTMLBuilder();
		PageProgressLoader.render2(builder);
		mainDiv.setInnerHTML(builder.toString());
	}

	/***
	 * Stops report progress display - shows a message
	 * @param message message that replaces the progress bar
	 */
	protected void stopProgress(final String message) {
		showMessage(message);
	}

	/**
	 * Runs a report update
	 */
	public void runReportUpdate() {
		try {
			runReportUpdate(new RPCRegisteredCallback<ReportData>() {
				@Override
				public void callback(final ReportData result) {
					// A panel detached while the call was running ignores the result.
					if (!isRegisteredWithParents())
						return; //not valid panel anymore
					footer.update(Localization.getString("report.repository.calculationWasScheduled", 
							ReportStatusFooter.getMonitorLink()), true);
				}

				@Override
				public boolean handleError(final Throwable caught) {
					if (!isRegisteredWithParents())
						return true; //not valid panel anymore
					footer.update(Localization.getString("report.repository.calculationWasNotScheduled", 
							ReportStatusFooter.getMonitorLink()), true);
					return super.handleError(caught);
				}
			});
		} catch (Exception e) {
			JSSharedUtil.alert("e:" + e);
		}
	}

	/***
	 * Runs a report update
	 * @param callback GWT RPC call callback
	 * @throws Exception operation exception
	 */
	protected void runReportUpdate(final RPCRegisteredCallback<ReportData> callback)
			throws Exception {
		reportsService.updateReport(scope, calculation, callback);
	}

	/***
	 * Runs a report refresh (loading of the report data)
	 */
	public void runReportRefresh() {
		// The progress indicator is shown until a result or an error replaces it.
		startProgress();
		try {
			runReportRefresh(new RPCRegisteredCallback<ReportData>() {
				@Override
				public void callback(final ReportData result) {
					if (!isRegisteredWithParents())
						return; //not valid panel anymore
					dataLoaded(result);
					// Runs only after the panel has shown the new data.
					executeParentCallback(result);
				}

				@Override
				public boolean handleError(final Throwable error) {
					if (!isRegisteredWithParents())
						return true; //not valid panel anymore
					// String.valueOf turns a null message into "null" so that escaping always
					// receives a string.
					stopProgress("an error occured:" + SafeHtmlUtils.htmlEscape(String.valueOf(error.getMessage())));
					return super.handleError(error);
				}
			});
		} catch (Exception e) {
			stopProgress("error:" + SafeHtmlUtils.htmlEscape(String.valueOf(e.getLocalizedMessage())));
			JSSharedUtil.alert("e:" + e);
		}
	}

	/**
	 * Method clears up some references to objects
	 */
	public void cleanUp() {
		// After this call scope and policyChecker are null, so any later refresh, update or "more"
		// action that uses them would fail.
		scope = null;
		if (policyChecker != null) {
			policyChecker.cleanUp();
			policyChecker = null;
		}
	}
}
