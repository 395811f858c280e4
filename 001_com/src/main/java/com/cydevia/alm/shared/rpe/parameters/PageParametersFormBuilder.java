/*
 * Builds the page parameters form shown inside a rich page widget element: an optional title, an
 * editor for each configured parameter, and a footer with apply and save-as-default buttons.
 * buildUi assembles these in that order, places the panel in the element and then tells the view
 * the form was shown. Apply gathers URL parameters from every page parameter and refreshes the
 * model with them. Save as default checks for a lock on the page and asks for confirmation if one
 * exists. It then validates the parameters, writes them into the page's parameters and persists
 * the page.
 */
package com.cydevia.alm.shared.rpe.parameters;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.HtmlRichPageParameters;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.persist.RpeSaveRequest;
import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PageParametersFormBuilder {

	public static final String PANEL_CLASS_NAME = "cydevia-rp-parameters-form-editor-panel";
	private static final String FOOTER_CLASS_NAME = "cydevia-rp-parameters-form-editor-footerPanel";

	/**
	 * Holds the form widget built outside the GWT client, where no browser element is attached;
	 * each new build replaces it.
	 */
	@Nullable
	private static SharedWidget formWidget;

	@NotNull
	private final RpeModel model;
	@NotNull
	private final HtmlElement widgetElement;
	@NotNull
	private final ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters;
	@NotNull
	private final PageParametersFormConfiguration configuration;
	@NotNull
	private final UiContext context;
	@NotNull
	private final SharedCompositePanel panel;

	public PageParametersFormBuilder(@NotNull RpeModel model, @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters,
			@NotNull PageParametersFormConfiguration configuration, @NotNull HtmlElement widgetElement) {
		this.model = model;
		this.pageParameters = pageParameters;
		this.configuration = configuration;
		this.widgetElement = widgetElement;
		this.context = model.getUiContext();
		// The panel width comes from the configuration in pixels; a width of 400 gives "400px".
		this.panel = this.context.create().composite().flowPanel().setStylePrimaryName(PANEL_CLASS_NAME);
		this.panel.setStyleProperty("width", configuration.getWidth() + "px");
	}

	public void buildUi() {
		buildTitle();
		buildPageParameters();
		buildButtons();

		// Connecting happens only after the title, editors and buttons have all been added to the
		// panel.
		connect(this.panel, this.widgetElement);

		model.getView().parameterFormWasShown(this.panel);
	}

	private void buildButtons() {
		SharedPanel horizontalPanel = this.context.create().composite().horizontalPanel().setStylePrimaryName(FOOTER_CLASS_NAME);
		buildApplyButton(horizontalPanel);

		SharedSimplePanel filler = context.create().composite().simplePanel();
		horizontalPanel.add(filler);
		// An empty styled filler sits between the two footer buttons.
		horizontalPanel.setStyleNameFor(filler, "cydevia-rpe-pageParametersForm-filler");

		buildSaveAsDefaultButton(horizontalPanel);
		this.panel.add(horizontalPanel);
	}

	private void buildTitle() {
		String title = this.configuration.getTitle();
		// A title label is added only when the title has text other than whitespace.
		if (!StringUtils.isEmptyTrimmed(title)) {
			this.panel.add(this.context.create().simple().label(title).setStylePrimaryName("cydevia-rpe-pageParametersForm-title"));
		}
	}

	private void buildPageParameters() {
		StrictListImpl<RichPageParameterInternal> parametersForDisplay = new StrictListImpl<RichPageParameterInternal>();
		// Editors follow the order of the configured ids; ids absent from the page parameters are
		// skipped.
		for (String parameterId : this.configuration.getPageParameterIds()) {
			RichPageParameterInternal parameter = this.pageParameters.get(parameterId);
			if (parameter != null) {
				parametersForDisplay.add(parameter);
			}
		}
		if (!parametersForDisplay.isEmpty()) {
			for (RichPageParameterInternal parameter : parametersForDisplay) {
				this.panel.add(parameter.getEditorWidget(this.context, ParameterEditorCallback.EMPTY_ADAPTER));
			}
		} else {
			// Shows a localized message instead when none of the configured ids matched a page
			// parameter.
			this.panel.add(this.context.create().simple().label(this.context.localization().getString("richpages.widget.pageParametersForm.empty")));
		}
	}

	private void buildApplyButton(@NotNull SharedPanel horizontalPanel) {
		horizontalPanel.add(this.context.create().button().tableBased()
				.setLabel(this.context.localization().getString("richpages.parametersForm.apply"))
				.setStylePrimaryName("cydevia-rpe-pageParametersForm-applyButton").addClickHandler(new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						StrictMap<String, String> urlParameters = new StrictMapImpl<String, String>();
						// Covers every page parameter, not only the ones shown in this form.
						for (Map.Entry<String, RichPageParameterInternal> entry : pageParameters.entrySet()) {
							StrictMap<String, String> subParameters = entry.getValue().getUrlParameters();
							mergetSubUrlParameters(urlParameters, entry.getKey(), subParameters);
						}
						model.refreshForParameters(urlParameters);
					}
				}));
	}

	/**
	 * Prefixes each sub key with the parameter key and a dot. For example, a parameter "release"
	 * with sub keys "" and "from" yields "release" and "release.from"; an empty sub key leaves the
	 * bare key.
	 */
	private void mergetSubUrlParameters(@NotNull StrictMap<String, String> urlParameters, @NotNull String key, @NotNull StrictMap<String, String> subParameters) {
		Set<Map.Entry<String, String>> entrySet = subParameters.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String subKey = entry.getKey();
			if (!subKey.isEmpty()) {
				subKey = "." + subKey;
			}
			urlParameters.put(key + subKey, entry.getValue());
		}
	}

	private void buildSaveAsDefaultButton(@NotNull SharedPanel horizontalPanel) {
		// The button is enabled only when the model's permissions allow editing.
		horizontalPanel.add(this.context.create().button().tableBased().setStylePrimaryName("cydevia-rpe-pageParametersForm-saveAsDefaultButton")
				.setLabel(this.context.localization().getString("richpages.parametersForm.saveAsDefault")).setEnabled(this.model.getPermissions().canEdit())
				.addClickHandler(new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						saveAsDefault();
					}
				}));
	}

	private void saveAsDefault() {
		this.model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {

			@Override
			public void run(@NotNull final RpeEventContext context) {
				SharedRpcPopupPanel rpcPopupPanel = PageParametersFormBuilder.this.model.getUiContext().create().composite()
						.rpcPopupPanel(PageParametersFormBuilder.this.model.getUiContext().localization().getString("definition.loadingBig"));
				// The lock check runs under a loading popup; its callback receives the existing
				// lock or null.
				PageParametersFormBuilder.this.model.getContentModel().getLockProvider().checkLockExists(PageParametersFormBuilder.this.model.getReference(),
						rpcPopupPanel, new ICallback<ICydeviaLock>() {

							@Override
							public void callback(@Nullable ICydeviaLock lock) {
								if (lock != null) {
									// The message shows the lock holder's user name and the lock's
									// time difference.
									String message = PageParametersFormBuilder.this.context.localization().getString(
											"dialog.richpageEditor.pageViewSaveAsDefault.lockExists",
											new String[] { lock.getUserName(), lock.getTimeDifference() });
									// Saving goes ahead only when the user confirms; cancelling
									// leaves the page as it is.
									if (PageParametersFormBuilder.this.context.browserProxy().confirm(message)) {
										saveAsDefaultImpl(context);
									}
								} else {
									saveAsDefaultImpl(context);
								}
							}
						});
			}
		});
	}

	protected void saveAsDefaultImpl(@NotNull RpeEventContext context) {
		HtmlRichPageParameters parameters = context.getPageParameters();
		// Every parameter is validated before the values are copied into the page's parameters.
		for (RichPageParameterInternal parameter : this.pageParameters.values()) {
			parameter.validate();
		}
		parameters.set(this.pageParameters);
		final UiContext uiContext = this.model.getUiContext();
		SharedRpcPopupPanel rpcPopupPanel = uiContext.create().composite().rpcPopupPanel(uiContext.localization().getString("definition.saving"));
		// Persists the page HTML that holds the new parameter values for the rich page view
		// target, and loads the result back.
		uiContext.service().universalService().persistAndLoad(new RpeSaveRequest(this.model, null, parameters.getHtml(), RichTextRenderTarget.RP_VIEW),
				new RPCExtendedCallback<RpeSaveRequest>(null, rpcPopupPanel, false) {

					@Override
					public void callback(RpeSaveRequest result) {
						// The returned request updates the model first, and then the parameters
						// held by the model are cleared.
						result.receivedBack(PageParametersFormBuilder.this.model, uiContext);
						PageParametersFormBuilder.this.model.clearParameters();
					}
				});
	}

	private void connect(@NotNull SharedWidget widget, @NotNull HtmlElement widgetElement) {
		// On the client, the panel's GWT widget is first added to the root panel. Its DOM element
		// is then moved into the widget element once that element's existing children are removed.
		// Elsewhere the widget is only stored for tests.
		if (GWT.isClient()) {
			Element gwtElement = ((ClientHtmlElement) widgetElement).getElement();
			Widget gwtWidget = ((ClientWidget) widget).getGwtWidget();
			RootPanel.get().add(gwtWidget);
			gwtElement.removeAllChildren();
			gwtElement.appendChild(gwtWidget.getElement());
		} else {
			formWidget = widget;
		}
	}

	/**
	 * Returns the form widget last stored by a build outside the client, or null if there was
	 * none.
	 */
	@Nullable
	public static SharedWidget getFormWidgetForTests() {
		return formWidget;
	}
}
