/*
 * Builds the sign and decline button area of the signatures sidebar for the model's current
 * workflow signature. The constructor lays out an optional explanatory message above a row holding
 * both buttons, whose clicks go to the controller's signPressed and declinedPressed. updateContent
 * re-reads editability and the current user's verdict, then marks the matching button as pushed
 * and changes its caption. getHeight reports a height fixed at construction, which depends on
 * whether a message is shown.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.workflow.internal.SharedWorkflowTransition;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturesButtonsWidget {

	@NotNull
	private static final String SIGN_BUTTON_STYLE = "cydevia-SignatureSidebar-controlButton-sign";

	@NotNull
	private static final String DECLINE_BUTTON_STYLE = "cydevia-SignatureSidebar-controlButton-decline";

	@NotNull
	private static final String SIGNED = "approvalsApproved";

	@NotNull
	private static final String DECLINED = "approvalsDisapproved";

	/**
	 * Added as a dependent style on the button matching the current user's verdict and removed
	 * from the other button.
	 */
	@NotNull
	private static final String PUSHED_SUFFIX = "pushed";

	@NotNull
	private final DleSignaturesModel model;

	@NotNull
	private DleSignaturesController controller;

	@NotNull
	private final UiContext context;

	// widgets
	@NotNull
	private final SharedPanel panel;

	@NotNull
	private final SharedButton signButton;

	@NotNull
	private final SharedButton declineButton;

	/**
	 * Fixed at construction: 95 with a message row and 69 without. updateContent never changes it,
	 * even if the message would now be different.
	 */
	private final int height;

	SignaturesButtonsWidget(@NotNull DleSignaturesModel model, @NotNull DleSignaturesController controller, @NotNull UiContext context) {
		this.model = model;
		this.controller = controller;
		this.context = context;

		this.signButton = context.create().button().plain().setStylePrimaryName(SIGN_BUTTON_STYLE);
		this.declineButton = context.create().button().plain().setStylePrimaryName(DECLINE_BUTTON_STYLE);
		this.panel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-SignatureSidebar-buttonsPanel");
		this.panel.verticalAlignment().middle();
		this.panel.horizontalAlignment().center();

		String message = getMessage();
		this.height = message != null ? 95 : 69;
		if (message != null) {
			this.panel.add(createTextPanel(message));
		} else {
			// there is no message, use a fixed height instead
			this.panel.setHeight(this.height);
		}

		this.panel.add(createButtonPanel());
	}

	@NotNull
	private SharedPanel createTextPanel(@Nullable String message) {
		SharedPanel panel = context.create().composite().horizontalPanel().horizontalAlignment().center()
				.setStylePrimaryName("cydevia-SignatureSidebar-textPanel");
		SharedLabel text = context.create().simple().label(message);
		panel.add(text);
		return panel;
	}

	/**
	 * Chooses the text in this order. No current context gives no message. An inactive context
	 * gives the not-available text while still open, or the closed text otherwise, both filled
	 * with the target status label. An active context with a transition gives the explanation
	 * filled with the transition action label. Anything else gives no message.
	 */
	@Nullable
	private String getMessage() {
		WorkflowSignatureModel signatureContext = model.getCurrentContext();
		if (signatureContext == null) {
			return null;
		}

		if (!signatureContext.isActive()) {
			if (signatureContext.isOpen()) {
				// open workflow signature, but approver is not allowed to sign it
				return context.localization().getString("signatures.sidebar.buttons.notAvailableWorkflowSignature", new String[] { signatureContext.getTargetStatus().getLabel() });
			} else {
				// closed workflow signature
				return context.localization().getString("signatures.sidebar.buttons.closedWorkflowSignature", new String[] { signatureContext.getTargetStatus().getLabel() });
			}
		}

		SharedWorkflowTransition transition = signatureContext.getTransition();
		if (transition != null) {
			return context.localization().getString("signatures.sidebar.buttons.explanation", new String[] { transition.action().getLabel() });
		}

		return null;
	}

	@NotNull
	private SharedPanel createButtonPanel() {
		SharedPanel panel = context.create().composite().horizontalPanel().horizontalAlignment().center()
				.setStylePrimaryName("cydevia-SignatureSidebar-buttonPanel");

		// The row is sized at 70 percent, and within it the sign button gets 65 percent and the
		// decline button 35.
		panel.setSizeInPct(70);
		// add sign button
		panel.add(signButton);
		panel.setSize(this.signButton, "65%");
		signButton.addClickHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				controller.signPressed();
			}
		});
		signButton.addStyleName(SIGNED);
		signButton.setHtml(getButtonHtml(context.localization().getString("signatures.sidebar.buttons.sign")));
		// Enabled only while the model reports the signature as editable and the user as able to
		// sign; updateContent re-applies this check.
		signButton.setEnabled(isEditable());

		// add decline button
		panel.add(declineButton);
		panel.setSize(this.declineButton, "35%");
		declineButton.addClickHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				controller.declinedPressed();
			}
		});
		declineButton.addStyleName(DECLINED);
		declineButton.setHtml(getButtonHtml(context.localization().getString("signatures.sidebar.buttons.decline")));
		declineButton.setEnabled(isEditable());

		return panel;
	}

	void updateContent() {
		signButton.setEnabled(isEditable());
		declineButton.setEnabled(isEditable());

		// get current state
		SharedItemImplWithId<SharedItemImpl> currentUser = new SharedItemImplWithId<SharedItemImpl>(ObjectUtils.notNull(context.currentUserId()), context.currentUserName());
		// Unlike getMessage, which tolerates a missing context, this uses
		// getAndCheckCurrentContext. The current user is wrapped as an item of id and name to look
		// up that user's signature.
		SignatureModel signature = model.getAndCheckCurrentContext().getSignature(currentUser);
		String signatureStatus = signature != null ? signature.getVerdict() : null;

		// No signature for the user, or a null verdict, is shown as pending.
		if (signatureStatus != null) {
			switch (signatureStatus) {
			case "signed":
				updateForSigned();
				break;
			case "declined":
				updateForRejected();
				break;
			case "invited":
				updateForPending();
				break;
			// Any other verdict leaves the buttons' styles and captions as they were.
			default:
				break;
			}
		} else {
			updateForPending();
		}
	}

	/**
	 * Reads both model flags on every call, so the button state follows the model whenever
	 * updateContent runs.
	 */
	private boolean isEditable() {
		if (this.model.isSignatureEditable() && this.model.canSign()) {
			return true;
		}
		return false;
	}

	/**
	 * Each update method sets both buttons, so at most one carries the pushed style. For example,
	 * moving from signed to declined removes the style from sign and adds it to decline.
	 */
	private void updateForSigned() {
		signButton.addStyleDependentName(PUSHED_SUFFIX);
		signButton.setHtml(getButtonHtml(context.localization().getString("signatures.sidebar.buttons.signed")));
		declineButton.removeStyleDependentName(PUSHED_SUFFIX);
		declineButton.setHtml(getButtonHtml(context.localization().getString("signatures.sidebar.buttons.decline")));
	}

	private void updateForRejected() {
		signButton.removeStyleDependentName(PUSHED_SUFFIX);
		signButton.setHtml(getButtonHtml(context.localization().getString("signatures.sidebar.buttons.sign")));
		declineButton.addStyleDependentName(PUSHED_SUFFIX);
		declineButton.setHtml(getButtonHtml(context.localization().getString("signatures.sidebar.buttons.declined")));
	}

	private void updateForPending() {
		signButton.removeStyleDependentName(PUSHED_SUFFIX);
		signButton.setHtml(getButtonHtml(context.localization().getString("signatures.sidebar.buttons.sign")));
		declineButton.removeStyleDependentName(PUSHED_SUFFIX);
		declineButton.setHtml(getButtonHtml(context.localization().getString("signatures.sidebar.buttons.decline")));
	}

	/**
	 * Wraps the caption in a one-cell table with a centered nowrap cell, so the caption stays on
	 * one line and is centered inside the button.
	 */
	private static String getButtonHtml(@NotNull String text) {
		return "<table border=\"0\" align=\"center\" cellspacing=\"0\" cellpadding=\"0\"><tr><td nowrap align=\"center\">" + text + "</td></tr></table>";
	}

	public int getHeight() {
		return this.height;
	}

	@NotNull
	public SharedWidget<?> getUiProxy() {
		return panel;
	}

}
