/*
 * Shows a dialog page where the user picks a .docx file and uploads it as a roundtrip template for
 * the scope of the current navigation context. getContent builds a fresh page container holding a
 * composite with the file input, two radio choices and help text. The upload button checks the
 * chosen file, uploads it, then sends the returned file id and the radio choice to the modules
 * service. When the result arrives, it is passed to the callback given to the constructor and the
 * dialog closes. setButtons switches between the start state (upload and cancel visible) and the
 * in-progress state (only close visible).
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JRadioGroupItem;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class RoundtripTemplateDialogPage extends AbstractDialogPage {
	private HTMLRPCAwareContainer pageContainer;
	private HTMLComposite composite;
	private JSFileUpload fileUpload;
	private HTMLSimpleContainer paramsContainer;
	private JSWizardButton uploadButton;
	private JSWizardButton closeButton;
	/**
	 * The async service proxy is created by GWT.create and passed through CydeviaRPCRB.setTo
	 * before use.
	 */
	private final ModulesDataServiceAsync modulesService = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
	private JRadioGroupItem createTemplateRadio;
	private JRadioGroupItem uploadTemplateRadio;
	/**
	 * Shared by all instances and created lazily by css2.
	 */
	private static CssBundle CSSB;
	public interface CSS extends CssResource {
		String Container();
		String ParameterCell();
		String ParameterValue();
		String HelpStyleClass();
		String ButtonLabel();
		String LinkButton();
		String LinkButtonData();
	}
	/**
	 * The first call creates the bundle and injects its stylesheet; later calls reuse the same
	 * bundle, so the CSS is injected only once.
	 */
	public static final CSS css2() {
		if (CSSB == null) {
			CSSB = (CssBundle) GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	/**
	 * Bundle providing the dialog's CSS resource.
	 */
	protected interface CssBundle extends ClientBundle {

		@Source("ImportDialogPage.css")
		CSS css();
	}
	/**
	 * Receives the Boolean result of the upload service call before the dialog closes.
	 */
	private RunnableInContext<Boolean> callback;

	public RoundtripTemplateDialogPage(RunnableInContext<Boolean> callback) {
		this.callback = callback;
		this.uploadButton = new JSWizardButton(Localization.getString("definition.upload"), "/cydevia/ria/images/wizards/next.gif", null, new IJSEventHandler() {
			@Override
			public void handleEvent(final Event event, final Node target) {
				handleStartUpload();
			}
		}, false, false);
		registerChild(uploadButton);
		this.closeButton = new JSWizardButton(Localization.getString("definition.close"), "/cydevia/ria/images/wizards/close.gif", null, new IJSEventHandler() {
			@Override
			public void handleEvent(final Event event, final Node target) {
				// closeCallBack is inherited from the dialog page base class.
				closeCallBack.callBack();
			}
		}, false, false);
		registerChild(closeButton);
		// Start state: upload and cancel visible, close hidden.
		setButtons(true, false, true);

	}

	private void handleStartUpload() {
		// The checks run in order: an empty file input and a name not ending in .docx each show an
		// alert and stop before any upload or button change.
		if (!this.fileUpload.isFilled()) {
			JSSharedUtil.alert(Localization.getString("dialog.roundtrip.uploadSelectFile"));
			return;
		}
		final String fileName = getFileName(fileUpload.getInputValue());
		// The suffix test is case-sensitive, so "Report.DOCX" is rejected as well as a name such
		// as "report.doc".
		if (fileName == null || !fileName.endsWith(".docx")) {
			JSSharedUtil.alert(Localization.getString("richtext.sidebar.templateProperties.uploadUnknownFile"));
			return;
		}
		// While the file uploads, upload and cancel are hidden and only close is offered.
		setButtons(false, true, false);
		fileUpload.upload(new JSFileUpload.ICallback() {
			@Override
			public void fileUploaded(final String fileId) {
				startUpload(fileId);
			}

			@Override
			public boolean fileUploadFailed(final Throwable caught) {
				return false;
			} 
		});
	}
	
	private void startUpload(final String fileId) {
		PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
		IScope scope = context.getScope();
		// The create-template radio being checked is sent as true; choosing the
		// customized-template radio sends false.
		final boolean addTemplateProperty = this.createTemplateRadio.isChecked();

		// The callback is bound to pageContainer, which is the RPC-aware container that hosts the
		// page content.
		modulesService.uploadRoundtripTemplate(scope, fileId, addTemplateProperty, new RPCWidgetCallback<Boolean>(null, pageContainer, true) {

			@Override
			public void callback(final Boolean result) {
				// If the page was removed from its parents before the reply arrived, the result is
				// dropped and neither the callback nor the close runs.
				if (!isRegisteredWithParents()) {
					return;
				} 
				// Puts the form composite back into the container before notifying the caller and
				// closing.
				pageContainer.setContent(composite);
				RoundtripTemplateDialogPage.this.callback.run(result);
				RoundtripTemplateDialogPage.this.closeCallBack.callBack();
			}

			@Override
			protected void callFinished() {
				// Runs when the call finishes and resets the buttons to the start state, so the
				// dialog becomes usable again.
				super.callFinished();
				setButtons(true, false, true);
			} 
		});
	}

	private String getFileName(final String inputValue) {
		String fileName = inputValue;

		// Handles both Unix and Windows paths. Example: "C:\docs\a.docx" gives a slash index of -1
		// and a backslash index of 7, so the name becomes "a.docx".
		int lastSlashIdx = inputValue.lastIndexOf('/');
		int lastBackslashIdx = inputValue.lastIndexOf('\\');
		int lastSeparatorIdx = lastSlashIdx < lastBackslashIdx ? lastBackslashIdx : lastSlashIdx;
		// With no separator at all, the input is returned unchanged.
		if (lastSeparatorIdx >= 0) {
			fileName = inputValue.substring(lastSeparatorIdx + 1);
		}
		return fileName;
	}

	/**
	 * The argument order is upload, close, cancel, which differs from the order in which
	 * renderButtons draws the buttons.
	 */
	private void setButtons(final boolean start, final boolean close, final boolean cancel) {
		uploadButton.setVisible(start);
		cancelButton.setVisible(cancel);
		closeButton.setVisible(close);
	}

	@Override
	protected void renderButtons(final IHTMLJsBuilder builder) {
		uploadButton.render(builder);
		closeButton.render(builder);
		cancelButton.render(builder);
	}

	@Override
	protected IJSCallback getOkCallBack() {
		// This page has no OK or save action; only its own upload, close and cancel buttons are
		// used.
		return null;
	}

	@Override
	protected IJSCallback getSaveCallBack() {
		return null;
	}

	@Override
	protected boolean showCancelButton() {
		return true;
	}

	@Override
	protected String getTitle() {
		return Localization.getString("richtext.sidebar.templateProperties.uploadRoundTripTitle");
	}

	@Override
	protected String getTitleImage() {
		return "/cydevia/ria/images/documents/type_big_word.gif";
	}

	@Override
	protected IHTMLJsWidget getContent() {
		// Each call makes a new container and rebuilds the composite, so the fields created in
		// create point to the most recent widgets.
		pageContainer = new HTMLRPCAwareContainer();
		setButtons(true, false, true);
		create();
		loadData();
		return this.pageContainer;
	}

	private void create() {
		this.composite = new HTMLComposite();
		// The row layout stacks the upload, choice and help controls vertically with the Container
		// style class.
		composite.setLayout(new RowLayout(true, "5", css2().Container(), null));
		registerChild(composite);

		this.composite.addChild(createUploadControl(), null);
		this.composite.addChild(createChoiceControl(), null);
		this.composite.addChild(createHelpControl(), null);
	}

	private IHTMLWidget createUploadControl() {
		final HTMLComposite result = new HTMLComposite();
		result.setLayout(new GridLayout(2, "5", null, null));

		HTMLTextWidget fileLabel = new HTMLTextWidget(Localization.getString("definition.file") + Localization.getString("definition.colon"));
		result.addChild(fileLabel, new GridLayout.Data(css2().ParameterCell()));

		// Kept in a field because handleStartUpload reads its value and starts the upload from it.
		fileUpload = new JSFileUpload();

		result.addChild(fileUpload, null);
		return result;
	}

	private IHTMLWidget createChoiceControl() {
		final HTMLComposite result = new HTMLComposite();
		result.setLayout(new GridLayout(2, "5", null, null));
		String groupName = "radio";
		// Both radios share the group name "radio", so they form one group; this one is passed
		// true where uploadTemplateRadio is passed false.
		createTemplateRadio = new JRadioGroupItem("", groupName, "", true, null, false);
		result.addChild(createTemplateRadio, null);
		result.addChild(new HTMLTextWidget(Localization.getString("richtext.sidebar.templateProperties.createTemplate")), new GridLayout.Data(null, "width:100%;"));
		uploadTemplateRadio = new JRadioGroupItem("", groupName, "", false, null, false);
		result.addChild(uploadTemplateRadio, null);
		result.addChild(new HTMLTextWidget(Localization.getString("richtext.sidebar.templateProperties.uploadCustomizedTemplate")), new GridLayout.Data(null, "width:100%;"));
		return result;

	}
	private IHTMLWidget createHelpControl() {
		// The localized help text is escaped with HTMLBuilder.escape2 before it becomes the
		// container content.
		final HTMLSimpleContainer result = new HTMLSimpleContainer(HTMLBuilder.escape2(Localization.getString("richtext.sidebar.templateProperties.uploadHelp")));
		result.setCssClass(css2().HelpStyleClass());
		return result;
	}

	private void loadData() {
		// Puts the composite into the container and resets the buttons to the start state.
		pageContainer.setContent(composite);
		setButtons(true, false, true);
	}

}
