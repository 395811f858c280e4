/*
 * Filters items by approval state and user. The header holds a radio group for Approved,
 * Disapproved or Waiting, a NOT toggle and an any/none component, all bound to an
 * ApprovalsBubbleModel. Each query value is the chosen option's value prefix followed by a
 * selected user id, or by an asterisk for any or none. addTopContent and addHeader create the
 * widget fields, and both must run before startListen binds the NOT and any/none components to the
 * model.
 */
package com.cydevia.alm.shared.tracker.query.impl.user;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.components.AnyNoneComponent;
import com.cydevia.alm.shared.tracker.query.impl.components.NotComponent;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsBubble extends UserBubble {

	public static final String APPROVALS_DEBUG_ID_PREFIX = "cydevia-ApprovalsBubble-relative-";
	private static final String APPROVALS_HEADER_COMPOSITE = "cydevia-ApprovalsBubble-HeaderComposite";

	/**
	 * Transient, so these are left out of serialization and are recreated by addTopContent and
	 * addHeader.
	 */
	private transient ApprovalsGroup approvalsGroup;
	private transient NotComponent notComponent;
	private transient AnyNoneComponent anyNoneComponent;

	@SuppressWarnings("unused")
	private ApprovalsBubble() {
	}

	public ApprovalsBubble(String fieldId, String fieldLabel, UserBubbleRequest modelRequest) {
		super(fieldId, fieldLabel, modelRequest);
	}
	
	@Override
	protected void addTopContent(@NotNull SharedPanel panel) {
		final SharedPanel approvalsComposite;
		// The header composite receives the three option buttons first, then the NOT toggle.
		panel.add(approvalsComposite = this.context.create().composite().horizontalPanel().setStylePrimaryName(APPROVALS_HEADER_COMPOSITE));
		this.approvalsGroup = new ApprovalsGroup(approvalsComposite);
		createNotButton(approvalsComposite);
	}
	
	@Override
	protected void updateWidgets() {
		super.updateWidgets();
		// Cleared during the update so that setToggled cannot drive the selection handler back
		// into setApprovalsOption.
		this.listening = false;
		this.approvalsGroup.update();
		this.listening = true;
	}
	
	@Override
	protected void startListen() {
		super.startListen();
		// Relies on createNotButton and addHeader having assigned these fields already; if they
		// have not, this throws NullPointerException.
		this.notComponent.setModel(this.getModel());
		anyNoneComponent.setModel(this.getModel());
	}
	
	@Override
	protected String getLabelForMiddleSearchOption() {
		return this.context.localization().getString("bubblePanel.userBubble.Approvers");
	}

	@NotNull
	@Override
	public Bubble myClone() {
		// The cast requires modelRequest to be an ApprovalsBubbleRequest.
		return new ApprovalsBubble(this.fieldId, this.fieldLabel, (ApprovalsBubbleRequest) this.modelRequest.myClone());
	}
	
	@Override
	protected Bubble createCompleteClone() {
		return myClone();
	}
	
	private final class ApprovalsGroup {
			
		@NotNull
		private SharedRadioButtonGroup group;
		
		@NotNull
		private Map<ApprovalsOption, SharedToggleButton> buttons = new EnumMap<>(ApprovalsOption.class);
		
		public ApprovalsGroup(@NotNull SharedPanel parent) {
			this.group = new SharedRadioButtonGroup();
			this.group.setSelectionListener(new SharedEventHandler() {
				
				@Override
				public void handle(@Nullable SharedEvent event) {
					// Finds the registered button that is now selected and stores its option in
					// the model. Nothing happens while listening is false or when no button
					// matches.
					if (ApprovalsBubble.this.listening) {
						for (Map.Entry<ApprovalsOption, SharedToggleButton> entry : ApprovalsGroup.this.buttons.entrySet()) {
							if (entry.getValue() == ApprovalsGroup.this.group.getSelected()) {
								ApprovalsBubble.this.getModel().setApprovalsOption(entry.getKey());
								return;
							}
						}
					}
				}
			});
			// Buttons are added in enum order, so only the last one, Waiting, gets the 100% size.
			// The null check covers an enum with no constants.
			SharedToggleButton button = null;
			for (ApprovalsOption value : ApprovalsOption.values()) {
				button = createOptionButton(value, this.group);
				parent.add(button);
			}
			if (button != null) {
				parent.setSize(button, "100%");
			}
		}
		
		@NotNull
		private SharedToggleButton createOptionButton(@NotNull ApprovalsOption option, @NotNull SharedRadioButtonGroup group) {
			SharedToggleButton button = ApprovalsBubble.this.context.create().button().toggle().setLabel(option.getLabel(ApprovalsBubble.this.context)).workAsRadioButton(true).setStyle().hyperlink();
			button.ensureDebugId(ApprovalsBubble.APPROVALS_DEBUG_ID_PREFIX + option.name());
			group.registerButton(button);
			this.buttons.put(option, button);
			return button;
		}
		
		public void update() {
			// The map holds a button for every option, so any non-null option from the model finds
			// its button.
			this.buttons.get(ApprovalsBubble.this.getModel().getApprovalsOption()).setToggled(true);
		}
		
	}
	
	@NotNull
	@Override
	protected ApprovalsBubbleModel getModel() {
		return (ApprovalsBubbleModel) super.getModel();
	}
	
	@NotNull
	@Override
	protected String getPositiveLabel(UiContext context, String labelFieldPart, String labelValuePart) {
		return context.localization().getString("bubblePanel.approvalsBubble.label", new String[] {labelFieldPart, labelValuePart});
	}
	
	@NotNull
	@Override
	protected String getLabelFieldPart(@NotNull UiContext context) {
		return getModel().getApprovalsOption().getLabelPrefix(context);
	}
	
	@Override
	protected void addValues(@NotNull LuceneQueryPart queryPart) {
		// Example: with option Waiting and a selected item whose value is u1, the query value is
		// fullxxxwaitingxxxu1.
		final String prefix = getModel().getApprovalsOption().getValuePrefix();
		for (EnumeratedBubleItem item : getModel().getSelectedItems()) {
			queryPart.addValue(prefix + item.getValue());
		}
	}
	
	@Override
	protected void fillNoneQuery(@NotNull LuceneQueryPart queryPart) {
		// Matches items that have no value with this option's prefix, for example NOT
		// fullxxxapprovedxxx*. ApprovalsBubbleRequest.initiliaze reads this form back as any plus
		// not.
		queryPart.setNegative(true).addValue(getModel().getApprovalsOption().getValuePrefix() + "*");
	}
	
	@Override
	protected void fillAnyQuery(@NotNull LuceneQueryPart queryPart) {
		queryPart.addValue(getModel().getApprovalsOption().getValuePrefix() + "*");
	}
	
	@Override
	protected void addHeader(@NotNull SharedPanel panel) {
		anyNoneComponent = new AnyNoneComponent(getLabelAny(this.context), null);
		panel.add(anyNoneComponent.getUiProxy(this.context));
	}
	
	private void createNotButton(SharedPanel panel) {
		notComponent = new NotComponent();
		panel.add(notComponent.getUiProxy(this.context));
	}
	
	@NotNull
	@Override
	protected ArrayList<String> getLabelParts(@NotNull UiContext context) {
		// While any is set, the label is only the Any text, with no field or value parts.
		if (getModel().isAny()) {
			final ArrayList<String> parts = new ArrayList<String>();
			parts.add(getLabelAny(context));
			return parts;
		} else {
			return super.getLabelParts(context);
		}
	}
	
	@Override
	protected boolean isNegative() {
		// Negation comes from the model's NOT flag, which the NOT toggle edits once startListen
		// has bound it.
		return getModel().isNot();
	}
	
}
