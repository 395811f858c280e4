/*
 * Builds the signatures sidebar page: a dock layout container with a fixed top strip holding the
 * all/my switch and the invite button, and a center that swaps between two panels. The "all" panel
 * holds a section separator and the statistics widget, and the "my" panel holds the buttons widget
 * docked south. showSignaturesPanel places the shared comments panel in the center of whichever
 * panel the model's mode selects, then sets that panel as the container's center. The switch
 * handler asks the controller to change mode and toggles the invite button's wrapper.
 * updateContent refreshes the three child widgets and reapplies the mode's panel.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.dle.sidebar.SectionSeparator;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedSwitch;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturesPageWidget {

	public static final @NotNull String INVITE_ICON_URL = "/cydevia/ria/images/actions/invite_for_approval.png";

	private @NotNull DleSignaturesModel model;
	private @NotNull DleSignaturesController controller;

	private final @NotNull UiContext context;

	private final @NotNull String allSignaturesTitle;
	private final @NotNull String mySignatureTitle;

	/**
	 * Docked into the container by addSwitchInvite, so it must exist before fillContent runs.
	 */
	private final @NotNull SharedPanel topControls;

	private final @NotNull SharedDockLayoutPanel container;

	private final @NotNull SignaturesButtonsWidget buttonsWidget;
	private final @NotNull SignaturesCommentsWidget commentsWidget;
	private final @NotNull SharedDockLayoutPanel commentsPanel;
	private final @NotNull SharedDockLayoutPanel mySignaturesPanel;
	private final @NotNull SharedDockLayoutPanel allSignaturesPanel;
	private final @NotNull SignaturesWidget statisticsWidget;
	/**
	 * Both wrappers are assigned inside createTopControls and used later by the switch handler to
	 * show or restyle them.
	 */
	private SharedSimplePanel buttonWrapper;
	private SharedSimplePanel switcherWrapper;

	public SignaturesPageWidget(@NotNull DleSignaturesModel model, @NotNull DleSignaturesController controller, @NotNull DleSignaturesSidebar sidebar, @NotNull UiContext context) {
		this.model = model;
		this.controller = controller;
		this.context = context;
		allSignaturesTitle = context.localization().getString("signatures.sidebar.title.allSignatures");
		mySignatureTitle = context.localization().getString("signatures.sidebar.title.mySignature");

		container = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-SignatureSidebar-signaturesPage-container");

		mySignaturesPanel = context.create().composite().dockLayoutPanel();
		allSignaturesPanel = context.create().composite().dockLayoutPanel();

		// Must run before fillContent, which docks topControls, and it also assigns buttonWrapper
		// and switcherWrapper.
		topControls = createTopControls();
		statisticsWidget = new SignaturesWidget(model, controller, context);
		commentsWidget = new SignaturesCommentsWidget(sidebar, context);
		commentsPanel = context.create().composite().dockLayoutPanel();
		buttonsWidget = new SignaturesButtonsWidget(model, controller, context);

		// The child widgets and panels above must already exist, because fillContent reads their
		// proxies and docks them.
		fillContent();
		// Runs last, after both signature panels and the comments panel are filled.
		showSignaturesPanel();
	}

	private @NotNull SharedPanel createTopControls() {
		SharedPanel panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-SignaturesSidebar-topButtons");

		switcherWrapper = context.create().composite().simplePanel().setStylePrimaryName("cydevia-SignaturesSidebar-switcher");
		switcherWrapper.setContent(createAllMySwitch());
		panel.add(switcherWrapper);

		buttonWrapper = context.create().composite().simplePanel().setStylePrimaryName("cydevia-SignaturesSidebar-buttonWrapper");
		buttonWrapper.setContent(createInviteButton());
		panel.add(buttonWrapper);

		// The invite wrapper is hidden in my-signatures mode, and the "withInvite" style on the
		// switcher is kept only while that wrapper is visible.
		buttonWrapper.setVisible(!model.isMySignaturesMode());
		if (!model.isMySignaturesMode()) {
			switcherWrapper.addStyleDependentName("withInvite");
		}

		return panel;
	}

	@NotNull
	private SharedButton createInviteButton() {
		SharedButton inviteButton = context.create().button().plain();
		inviteButton.setStylePrimaryName("cydevia-SignaturesSidebar-inviteButton");
		inviteButton.setIcon(INVITE_ICON_URL);
		inviteButton.setTitle(context.localization().getString("signatures.sidebar.buttons.invite.tooltip"));
		WorkflowSignatureModel currentContext = model.getCurrentContext();
		DocumentReference documentReference = model.getDocumentReference();
		// Visibility is computed once here: an open current context, a document not opened at a
		// requested revision, no baseline revision in the UI context, and permission to manage
		// signatures.
		inviteButton.setVisible(
				currentContext != null && currentContext.isOpen() && documentReference.requestedRevision() == null && context.baselineRevision() == null
						&& model.canManageSignatures());

		inviteButton.addClickHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				// Uses the context captured when the button was built, while the invite URL is
				// recomputed on each click.
				SignaturesInviteDialog inviteDialog = new SignaturesInviteDialog(ObjectUtils.notNull(currentContext), controller, context);
				inviteDialog.setInviteUrl(getInviteUrl());
				inviteDialog.show(container);
			}
		});
		return inviteButton;
	}

	public @NotNull String getInviteUrl() {
		DocumentReference documentReference = model.getDocumentReference();

		SharedItemImplWithId targetStatus = model.getTargetWorkflowStatus();
		// Without a target workflow status there is no link, and an empty string is returned.
		if (targetStatus != null) {
			return documentReference.createLink(context).sidebarSignatures(targetStatus.getId(), true).toEncodedAbsoluteUrlWithRedirect();
		}
		return "";
	}

	public @NotNull SharedWidget getWidget() {
		return container;
	}

	private void fillContent() {
		addSwitchInvite();
		addStatistics();
		fillCommentsPanel();
		addButtons();
	}

	private void addSwitchInvite() {

		SharedSimplePanel north = context.create().composite().simplePanel();
		north.setContent(topControls);

		// The top strip gets a fixed north size of 32, and the remaining space goes to the center
		// set by showSignaturesPanel.
		container.addNorth(north, 32);
	}

	private void fillCommentsPanel() {
		SharedWidget commentsSeparator = SectionSeparator.createSimple(context.localization().getString("signatures.sidebar.section.comments.label"), context)
				.getWidget();
		commentsPanel.addNorth(commentsSeparator, 30);
		commentsPanel.setCenter(commentsWidget.getUiProxy());
	}

	private void addStatistics() {
		SharedWidget statisticsSeparator = SectionSeparator
				.createSimple(context.localization().getString("signatures.sidebar.section.signatures.label"), context).getWidget();
		SharedWidget statisticsWidgetPanel = statisticsWidget.getUiProxy()
				.setStylePrimaryName("cydevia-dle-SignaturesSidebar-statisticsWidgetWrapper");

		allSignaturesPanel.addNorth(statisticsSeparator, 30);
		// Separator and statistics take fixed north sizes of 30 and 190, leaving the center for
		// the comments panel.
		allSignaturesPanel.addNorth(statisticsWidgetPanel, 190);
	}

	private void addButtons() {
		// The south height is read from the buttons widget once, when the panel is built.
		mySignaturesPanel.addSouth(buttonsWidget.getUiProxy(), buttonsWidget.getHeight());
	}

	// all signatures / my signature toggle button
	private @NotNull SharedSwitch createAllMySwitch() {
		final SharedSwitch tabSwitch = context.create().button().tabSwitch().fillWidth();

		final SharedToggleButton allSignatures = tabSwitch.addButton().setLabel(allSignaturesTitle);
		final SharedToggleButton mySignature = tabSwitch.addButton().setLabel(mySignatureTitle);
		// Initial selection mirrors the model's current mode, so the switch matches the panel
		// shown at construction.
		tabSwitch.select(model.isMySignaturesMode() ? mySignature : allSignatures);

		tabSwitch.setSelectionListener(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				// The selected button is compared by identity with the "my signature" button
				// created above.
				boolean isMySignatures = mySignature == tabSwitch.getSelected();
				controller.switchMySignatures(isMySignatures);
				buttonWrapper.setVisible(!isMySignatures);
				// Reads the model after switchMySignatures returns, so the style follows the mode
				// the controller set.
				switcherWrapper.setStyleDependentName("withInvite", !model.isMySignaturesMode());
			}
		});

		return tabSwitch;
	}

	public @Nullable SignaturesCommentsWidget getCommentsWidget() {
		return commentsWidget;
	}

	/**
	 * Children are refreshed first, then the panel for the current mode is reapplied, which
	 * handles a mode change made through the switch.
	 */
	public void updateContent() {
		buttonsWidget.updateContent();
		commentsWidget.updateContent();
		statisticsWidget.updateContent();
		showSignaturesPanel();
	}

	private void showSignaturesPanel() {
		// The comments panel is placed in the center of the selected signatures panel, below its
		// separator and statistics or above its buttons.
		SharedDockLayoutPanel signaturesPanel = model.isMySignaturesMode() ? mySignaturesPanel : allSignaturesPanel;
		signaturesPanel.setCenter(commentsPanel);
		container.setCenter(signaturesPanel);
	}
}
