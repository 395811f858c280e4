/*
 * Switches the signatures sidebar between two pages shown inside one styled simple panel. While
 * the model has no target workflow status it shows an entry page listing workflow signatures, and
 * once a target status is set it shows the signatures page. Both page widgets are built lazily on
 * first need and then kept, so later switches reuse them and only refresh their content. The
 * constructor stores the model, controller, sidebar and context before creating widgets, because
 * the first content update already reads the model.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleSignaturesView {

	/**
	 * Shared icon path. The entry page also uses it as the placeholder icon on each signature
	 * button until the signature state is delivered.
	 */
	public static String LOADING_ICON = "/cydevia/ria/images/loading16.gif";

	@NotNull
	private DleSignaturesModel model;

	@NotNull
	private DleSignaturesController controller;

	@NotNull
	private DleSignaturesSidebar sidebar;

	@NotNull
	private UiContext context;

	// widgets
	private SharedSimplePanel container;
	private EntryPointPageWidget entryPointPageWidget;
	private SignaturesPageWidget signaturesPageWidget;

	public DleSignaturesView(@NotNull DleSignaturesModel model, @NotNull DleSignaturesController controller,
			@NotNull DleSignaturesSidebar sidebar, @NotNull UiContext context) {
		this.model = model;
		this.controller = controller;
		this.sidebar = sidebar;
		this.context = context;

		createWidgets();
	}

	@NotNull
	public SharedWidget getWidget() {
		return this.container;
	}

	private void createWidgets() {
		this.container = context.create().composite().simplePanel().setStylePrimaryName("cydevia-SignatureSidebar-container");

		updateContent();
	}

	@Nullable
	public SignaturesCommentsWidget getCommentsWidget() {
		// Checks the field directly instead of calling the getter, because the getter would create
		// the signatures page as a side effect.
		if (signaturesPageWidget == null) {
			// dle ui is not initialized yet:
			return null;
		}
		return getSignaturesPageWidget().getCommentsWidget();
	}

	public void updateContent() {
		if (model.getTargetWorkflowStatus() == null) {
			// show sidebar-page with links if the "targetStatus" not set
			this.container.setContent(getEntryPointPageWidget().getWidget());
			this.entryPointPageWidget.updateContent();
		} else {
			// show regular signatures panel
			this.container.setContent(getSignaturesPageWidget().getWidget());
			getSignaturesPageWidget().updateContent();
		}
	}

	@NotNull
	private EntryPointPageWidget getEntryPointPageWidget() {
		if (entryPointPageWidget == null) {
			entryPointPageWidget = new EntryPointPageWidget(model, controller, context);
		}
		return entryPointPageWidget;
	}

	@NotNull
	private SignaturesPageWidget getSignaturesPageWidget() {
		if (signaturesPageWidget == null) {
			signaturesPageWidget = new SignaturesPageWidget(model, controller, sidebar, context);
		}
		return signaturesPageWidget;
	}
}
