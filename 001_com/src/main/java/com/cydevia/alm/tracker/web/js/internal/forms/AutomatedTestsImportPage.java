/*
 * Dialog page that uploads a test results file and asks the testing service to import it into a
 * test run. When the dialog asks for content, getContent builds the file form and then asks the
 * server whether an import is already running. The reply either swaps in a running message with a
 * monitor link or reveals the Start button. Pressing Start uploads the chosen file, then calls
 * startImport with the server path and the template and limit strings; on success the form is
 * replaced by a started message. Button visibility goes through setButtons.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collections;

public class AutomatedTestsImportPage extends AbstractDialogPage {
	
	private HTMLRPCAwareContainer pageContainer;
	private HTMLComposite composite;
	private JSFileUpload fileUpload;
	/**
	 * Static, so every page instance shares one service proxy, created when the class is
	 * initialized.
	 */
	private static final TestingDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<TestingDataService>create(TestingDataService.class));
	/**
	 * Filled lazily by css2 and reused after that.
	 */
	private static CssBundle CSSB;
	private JSWizardButton startButton;
	private JSWizardButton closeButton; 
	private String testRunId; 
	private String templateDefectId;
	private IScope scope;
	private final String templateTestCaseId;
	private final String maxCreatedDefects;
	private final String maxCreatedDefectsPercent;
		
	/**
	 * The first call creates the bundle and injects its stylesheet; later calls return the same
	 * CSS, so ensureInjected runs only once.
	 */
	public static final AutomatedTestsImportPage.CSS css2() {
		if (AutomatedTestsImportPage.CSSB == null) {
			AutomatedTestsImportPage.CSSB = GWT.create(AutomatedTestsImportPage.CssBundle.class);
			AutomatedTestsImportPage.CSSB.css().ensureInjected();
		}
		return AutomatedTestsImportPage.CSSB.css();
	}

	protected interface CssBundle extends ClientBundle {
		/**
		 * The class names declared in CSS come from this stylesheet.
		 */
		@Source("ImportDialogPage.css")
		AutomatedTestsImportPage.CSS css();
	}

	public interface CSS extends CssResource {
		String Container();
		String ParameterCell();
		String ParameterValue();
		String HelpStyleClass();
		String ButtonLabel();
		String LinkButton();
		String LinkButtonData();
	}
	
	public AutomatedTestsImportPage(String testRunId, IScope scope, String templateDefectId, String templateTestCaseId, String maxCreatedDefects, String maxCreatedDefectsPercent) {
		super();
		this.scope = scope;
		this.templateDefectId = templateDefectId;
		this.templateTestCaseId = templateTestCaseId;
		this.maxCreatedDefects = maxCreatedDefects;
		this.maxCreatedDefectsPercent = maxCreatedDefectsPercent;
		this.testRunId = testRunId;
		
		// Start runs the upload-and-import sequence in handleStartImport.
		startButton = new JSWizardButton(Localization.getString("definition.start"), "/cydevia/ria/images/wizards/start.gif", null, new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$
			public void handleEvent(@SuppressWarnings("unused") Event event, @SuppressWarnings("unused") Node target) {
				handleStartImport();
			}			
		}, false, false);
		
		registerChild(startButton);
		
		// Close invokes the inherited closeCallBack.
		closeButton = new JSWizardButton(Localization.getString("definition.close"), "/cydevia/ria/images/wizards/close.gif", null, new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$
			public void handleEvent(@SuppressWarnings("unused") Event event, @SuppressWarnings("unused") Node target) {
				closeCallBack.callBack();
			}
		}, false, false);
		
		registerChild(closeButton);
		// Until the running-import check replies, only Cancel is visible, so Start can't be
		// pressed before the server state is known.
		setButtons(false, false, true);
	}
	
	/**
	 * The one switch for the three footer buttons; cancelButton comes from the superclass.
	 */
	private void setButtons(boolean start, boolean close, boolean cancel) {
		startButton.setVisible(start);
		cancelButton.setVisible(cancel);
		closeButton.setVisible(close);
	}

	@Override
	protected boolean showCancelButton() {
		return true;
	}
	
	@Override
	protected IHTMLJsWidget getContent() {
		// A new container is made on each call, and create and checkRunningImport both write into
		// it, so it must exist before they run.
		pageContainer = new HTMLRPCAwareContainer();

		create();
		// Runs after create, so a positive reply replaces the form that has already been built.
		checkRunningImport();

		return pageContainer;
	}
	
	private void checkRunningImport() {
		// Asks about this run in the scope's project; the answer arrives asynchronously.
		service.isTestResultsImportRunning(testRunId, scope.getProjectId(), new RPCWidgetCallback<Boolean>(null, pageContainer, true) {
			
			@Override
			public void callback(Boolean running) {
				
				// If the page is no longer registered with its parents when the reply arrives,
				// nothing is changed.
				if (!isRegisteredWithParents()) {
					return;
				}
				
				if (running.booleanValue()) {
					// An import is already running: hide Start and Cancel, show Close, and replace
					// the form with a message linking to the project monitor.
					setButtons(false, true, false);
					HTMLSimpleContainer started;
					IHTMLJsBuilder startedBuilder = new HTMLBuilder();
					startedBuilder.appendText(Localization.getString("macro.import-automated-test-results.dialog.running")); //$NON-NLS-1$
					startedBuilder.appendHTML("<br/>"); //$NON-NLS-1$
					startedBuilder.appendText(Localization.getString("macro.import-automated-test-results.dialog.goToMonitor1") + " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
					EasyURL monitorUrl = PortalService.getPortal().createMonitorUrl(scope.getProjectId());
					// Clicking the monitor link also runs closeCallBack, while the link itself
					// opens in the top window.
					HandlerReference handlerReference = registerEventHandler("click", new IJSEventHandler() { //$NON-NLS-1$

						public void handleEvent(@SuppressWarnings("unused") Event event, @SuppressWarnings("unused") Node target) {
							closeCallBack.callBack();
						}
					}, false);
					
					startedBuilder.appendHyperlinkStart(monitorUrl, "_top", null, "text-decoration: underline;", true, Collections.singletonList(handlerReference)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
					startedBuilder.appendText(Localization.getString("navigation.topic.monitor")); //$NON-NLS-1$
					// Closes the anchor opened by appendHyperlinkStart; the localized monitor
					// label is its text.
					startedBuilder.appendElementEnd("a"); //$NON-NLS-1$
					
					startedBuilder.appendText(" " + Localization.getString("macro.import-automated-test-results.dialog.goToMonitor2")); //$NON-NLS-1$ //$NON-NLS-2$
					started = new HTMLSimpleContainer(startedBuilder.toString());
					started.setCssClass(css2().HelpStyleClass());
					pageContainer.setContent(started);
					
				} else {
					// No import is running: Start and Cancel become visible and Close stays
					// hidden.
					setButtons(true, false, true);
				}
				
			}
		
		});
		
	}
	
	/**
	 * Builds the form: a file label and upload field on one row, then a hint spanning both
	 * columns.
	 */
	private void create() {
		composite = new HTMLComposite();
		registerChild(composite);

		composite.setLayout(new GridLayout(2, "5", css2().Container(), null, false)); //$NON-NLS-1$ //$NON-NLS-2$

		composite.addChild(
				new HTMLTextWidget(Localization.getString("definition.file") + ":"), //$NON-NLS-1$ //$NON-NLS-2$
				new GridLayout.Data(css2().ParameterCell(), "padding-left: 5px;") //$NON-NLS-1$
		);

		fileUpload = new JSFileUpload();

		composite.addChild(fileUpload, new GridLayout.Data(null, "width: 100%;")); //$NON-NLS-1$

		// The hint text is escaped before it is used as the container's HTML.
		HTMLSimpleContainer help = new HTMLSimpleContainer(HTMLBuilder.escape2(Localization.getString("macro.import-automated-test-results.dialog.hint"))); //$NON-NLS-1$
		help.setCssClass(css2().HelpStyleClass());
		GridLayout.Data layoutData = new GridLayout.Data();
		// Spans both columns so the hint sits under the label and the field.
		layoutData.colspan=2;
		composite.addChild(help, layoutData);
		
		pageContainer.setContent(composite);
				
	}
	
	/**
	 * Called by the Start button. With no file chosen it only alerts and returns. Otherwise it
	 * leaves only Close visible before the asynchronous upload, so Start can't be pressed again
	 * from this page.
	 */
	protected void handleStartImport() {
		if (!fileUpload.isFilled()) {
			JSSharedUtil.alert(Localization.getString("dialog.import.importSelectFile")); //$NON-NLS-1$
			return;
		}
		
		setButtons(false, true, false);
		
		// Captured before uploading, so the client file name is sent to startImport along with the
		// server path.
		final String fileName = fileUpload.getFileName();
		fileUpload.upload(new JSFileUpload.ICallback() {

			public void fileUploaded(String serverPath) {
				// serverPath is the upload's location on the server; all other arguments are the
				// values given to the constructor.
				service.startImport(serverPath, fileName, testRunId, scope, templateDefectId, templateTestCaseId, maxCreatedDefects, maxCreatedDefectsPercent, new  RPCWidgetCallback<Void>(null, pageContainer, true) {
					
					@Override
					public void callback(@SuppressWarnings("unused") Void result) {
						// On success the form is replaced by a started message with the same
						// monitor link layout as the running case.
						HTMLSimpleContainer started;
						IHTMLJsBuilder startedBuilder = new HTMLBuilder();
						startedBuilder.appendText(Localization.getString("macro.import-automated-test-results.dialog.started")); //$NON-NLS-1$
						startedBuilder.appendHTML("<br/>"); //$NON-NLS-1$
						startedBuilder.appendText(Localization.getString("macro.import-automated-test-results.dialog.goToMonitor1") + " ");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						
						EasyURL monitorUrl = PortalService.getPortal().createMonitorUrl(scope.getProjectId());
						HandlerReference handlerReference = registerEventHandler("click", new IJSEventHandler() { //$NON-NLS-1$

							public void handleEvent(@SuppressWarnings("unused") Event event, @SuppressWarnings("unused") Node target) {
								closeCallBack.callBack();
							}
						}, false);
						
						startedBuilder.appendHyperlinkStart(monitorUrl, "_top", null, "text-decoration: underline;", false, Collections.singletonList(handlerReference)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						
						startedBuilder.appendText(Localization.getString("navigation.topic.monitor")); //$NON-NLS-1$
						startedBuilder.appendElementEnd("a"); //$NON-NLS-1$
						
						startedBuilder.appendText(" " + Localization.getString("macro.import-automated-test-results.dialog.goToMonitor2")); //$NON-NLS-1$ //$NON-NLS-2$
						started = new HTMLSimpleContainer(startedBuilder.toString());
						started.setCssClass(css2().HelpStyleClass());
						pageContainer.setContent(started);
					}
					
				});
			}

			// Returns false for any failure; the buttons stay as set before the upload, with only
			// Close visible.
			public boolean fileUploadFailed(@SuppressWarnings("unused") Throwable caught) {
				return false;
			}
			
		});
	}
				
	/**
	 * No OK action; the page drives its flow with the Start button instead.
	 */
	@Override
	protected IJSCallback getOkCallBack() {
		return null;
	}

	@Override
	protected String getTitle() {		
		return Localization.getString("macro.import-automated-test-results.dialog.title");
	}

	@Override
	protected String getTitleImage() {
		return null;
	}
	
	@Override
	protected IJSCallback getSaveCallBack() {
		return null;
	}
	
	/**
	 * Renders all three buttons every time; setButtons only toggles which of them are visible.
	 */
	@Override
	protected void renderButtons(IHTMLJsBuilder builder) {
		startButton.render(builder);
		closeButton.render(builder);
		cancelButton.render(builder);
	}


}
