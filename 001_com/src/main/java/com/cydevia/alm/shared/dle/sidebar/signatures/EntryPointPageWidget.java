/*
 * Builds the entry page of the signatures sidebar: a vertically scrolling panel with one clickable
 * entry per workflow signature in the model, or a localized notice when there are none. Each entry
 * is a button panel whose click passes the signature and the event to the controller's
 * enterWorkflowSignature. An entry shows a button with the signature label, followed by either a
 * status label plus statistics for an open signature, or the formatted transition time for a
 * closed one. The button's icon and tooltip start as the loading gif and are replaced when the
 * model delivers the signature state through a callback.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.signatures.internal.WorkflowSignatureState;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedButtonPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntryPointPageWidget {

	@NotNull
	private final DleSignaturesModel model;

	@NotNull
	private final DleSignaturesController controller;

	@NotNull
	private final UiContext context;

	@NotNull
	private final SharedScrollPanel container;

	@NotNull
	private final SignaturesWidget statisticsWidget;

	public EntryPointPageWidget(@NotNull DleSignaturesModel model, @NotNull DleSignaturesController controller, @NotNull UiContext context) {
		this.model = model;
		this.controller = controller;
		this.context = context;

		// One statistics widget is shared by all entries, and createStatisticsPanel asks it for a
		// fresh statistics view for each signature.
		this.statisticsWidget = new SignaturesWidget(model, controller, context);

		// build widgets
		this.container = context.create().composite().scroll().setStylePrimaryName("cydevia-dle-SignaturesEntryPoint-container");
		this.container.setHorizontalScrollbarCanBeVisible(false)
		.setVerticalScrollbarCanBeVisible(true);
		updateContent();
	}

	@NotNull
	public SharedWidget getWidget() {
		return this.container;
	}

	/**
	 * Rebuilds the whole list into a new vertical panel and swaps it in as the scroll content, so
	 * repeated calls replace the entries rather than append to them.
	 */
	public void updateContent() {
		SharedPanel panel = context.create().composite().verticalPanel();
		panel.setStylePrimaryName("cydevia-dle-SignaturesEntryPoint-contextsPanel");

		// add all available workflow signatures
		List<WorkflowSignatureModel> workflowSignatures = model.getWorkflowSignatures();
		if (workflowSignatures.isEmpty() == false) {
			for (WorkflowSignatureModel workflowSignature : workflowSignatures) {
				SharedWidget contextPanel = createContextPanel(workflowSignature);
				panel.add(contextPanel);
			}
		} else {
			SharedLabel noWorkflowSignaturesLabel = context.create().simple().label(context.localization().getString("signatures.sidebar.noWorkflowSignaturesFound"));
			noWorkflowSignaturesLabel.setStylePrimaryName("cydevia-dle-SignaturesEntryPoint-noContextsLabel");
			panel.add(noWorkflowSignaturesLabel);
		}

		container.setContent(panel);
	}

	@NotNull
	private SharedWidget createContextPanel(@NotNull final WorkflowSignatureModel signatureContext) {
		SharedButtonPanel buttonPanel = context.create().composite().buttonPanel();
		buttonPanel.addClickHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				controller.enterWorkflowSignature(signatureContext, event);
			}
		});
		buttonPanel.setContent(createSignatureButtonPanelContent(signatureContext));

		SharedSimplePanel container = context.create().composite().simplePanel().setStylePrimaryName("cydevia-dle-SignaturesEntryPoint-contextPanel");
		container.setContent(buttonPanel);
		return container;
	}

	@NotNull
	private SharedPanel createSignatureButtonPanelContent(@NotNull final WorkflowSignatureModel signatureContext) {
		SharedPanel panel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-SignaturesEntryPoint-contextButtonOuter");

		final SharedButton button = context.create().button().plain().setStylePrimaryName("cydevia-dle-SignaturesEntryPoint-contextButton");
		button.setIcon(DleSignaturesView.LOADING_ICON)
		.setLabel(signatureContext.getLabel());
		panel.add(button);

		// Stays null for closed signatures, so the state callback updates only the button there
		// and leaves the fixed transition time text untouched.
		final SharedLabel statusLabel;
		if (signatureContext.isOpen()) {
			// show empty status and statistics
			statusLabel = createStatusDetailsLabel("");
			panel.add(statusLabel);
			panel.add(createStatisticsPanel(signatureContext));
		} else {
			statusLabel = null;
			// set fixed status
			String time = context.localization().formatDateAndTime(signatureContext.getTransitionTime());
			panel.add(createStatusDetailsLabel(time));
		}

		// The callback is the only place the real icon and tooltip are set. The button and
		// statusLabel are final so that the anonymous class can capture them.
		signatureContext.getSignatureState(context, new ICallback<WorkflowSignatureState>() {

			@Override
			public void callback(WorkflowSignatureState signatureState) {
				SharedItemImplWithId state = signatureState.getState();
				button.setIcon(state.getIcon());
				button.setTitle(state.getLabel());
				if (statusLabel != null) {
					statusLabel.setLabel(state.getLabel());
				}
			}
		});

		return panel;
	}

	@NotNull
	private SharedLabel createStatusDetailsLabel(@NotNull String label) {
		SharedLabel statusLabel = context.create().simple().label(label);
		statusLabel.setStylePrimaryName("cydevia-dle-SignaturesEntryPoint-contextDetails");
		return statusLabel;
	}

	@NotNull
	private SharedPanel createStatisticsPanel(@NotNull WorkflowSignatureModel signatureContext) {
		SharedItemImplWithId targetStatus = signatureContext.getTargetStatus();
		// The debug id is derived from the target status id; for example, a status id of approved
		// gives approved-statistics.
		SharedPanel panel = context.create().composite().verticalPanel()
				.ensureDebugId(targetStatus.getId() + "-statistics");
		panel.setStylePrimaryName("cydevia-dle-SignaturesEntryPoint-statisticsPanel");

		panel.add(statisticsWidget.createStatisticsWidget(signatureContext, "cydevia-dle-SignaturesEntryPoint-StatisticsWidget-detailsPanel", false));
		return panel;
	}
}
