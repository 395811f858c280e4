/*
 * Holds a variant's reference, its title and whether a feature selection field is defined for it.
 * It is filled on the server and rendered as a small UI block. The server-side initialize resolves
 * the reference in a read-only transaction and flags the variant as unresolvable when that fails.
 * The copying initialize takes the title and flag from another instance and redraws the view if
 * getUiProxy has already built one. The view shows a link to the work item, plus a not-configured
 * message when the feature selection field is missing.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedAnchor;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantTitle implements CanBeInitializedOnServer, HasUiProxy {

	/**
	 * The view is transient, so it is absent after serialization and exists only once getUiProxy
	 * has run.
	 */
	private transient View view;
	
	private WorkItemReference reference;
	
	@Nullable
	private String title;
	
	/**
	 * Starts true and becomes false only in initialize when the reference does not resolve; the
	 * title then stays null.
	 */
	private boolean canBeResolved=true;
	
	private boolean isfeatureSelectionKeyDefined;

	public VariantTitle(@NotNull WorkItemReference reference) {
		this.reference = reference;
	}

	private VariantTitle() {
	}

	@GwtIncompatible
	@Override
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		WorkItem variant = reference.getCurrent(transaction);

		if (variant.isUnresolvable()) {
			canBeResolved = false;
			return;
		}

		// Replaces the stored reference with the one taken from the resolved work item.
		reference = variant.getReference();
		title = variant.fields().title().get();
		isfeatureSelectionKeyDefined = transaction.workItems().isFeatureSelectionCustomFieldDefined(VariantConstants.VARIANT, reference.projectId());
	}

	/**
	 * Copies only the display data; reference and canBeResolved keep their own values.
	 */
	public void initialize(@NotNull VariantTitle variantTitle) {
		this.title = variantTitle.title;
		this.isfeatureSelectionKeyDefined = variantTitle.isfeatureSelectionKeyDefined;
		if (view != null) {
			view.updateTitle(title);
		}
	}

	@NotNull
	public WorkItemReference getVariant() {
		return reference;
	}

	@NotNull
	@Override
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		// Each call builds a new View and drops the previous one, so only the latest view is
		// redrawn by initialize(VariantTitle).
		view = new View(context);
		return view.mainPanel;
	}

	public boolean canBeResolved() {
		return canBeResolved;
	}

	private class View {

		@NotNull
		private final UiContext context;

		@NotNull
		private final SharedSimplePanel mainPanel;

		private View(@NotNull UiContext context) {
			super();
			this.context = context;
			mainPanel = context.create().composite().simplePanel();
			updateTitle(getTitle());
		}

		public void updateTitle(@Nullable String title) {
			// With the field defined, the content is just the link, which is null when the title
			// is null; otherwise a composite with the not-configured message is shown.
			if (isfeatureSelectionKeyDefined) {
				mainPanel.setContent(createWILink(title));
			} else {
				createTitleComposite(title);
			}
		}

		@Nullable
		private SharedAnchor createWILink(@Nullable String title) {
			// Example: the title Engine gives the localized variants.sidebar.label string with
			// Engine as its argument, linking to the work item's relative URL.
			if (title != null) {
				SharedAnchor link = context.create().simple().anchor(reference.createLink(context).toEncodedRelativeUrl())
						.setStylePrimaryName("cydevia-variants-title");
				link.setText(context.localization().getString("variants.sidebar.label", new String[] { title }));
				return link;
			}
			return null;
		}

		private void createTitleComposite(@Nullable String title) {
			SharedCompositePanel simplePanel = context.create().composite().flowPanel();
			if (title != null) {
				// The title was checked just above, so createWILink returns a link here and
				// notNull passes.
				simplePanel.add(ObjectUtils.notNull(createWILink(title)));
			}
			SharedLabel keyLabel = context.create().simple().label(context.localization().getString("variants.sidebar.notConfigured"))
					.setStylePrimaryName("cydevia-variants-message");
			simplePanel.add(keyLabel);
			mainPanel.setContent(simplePanel);
		}
	}

	@Nullable
	public String getTitle() {
		return title;
	}
	
	public boolean isFeatureSelectionKeyConfigured(){
		return isfeatureSelectionKeyDefined;
	}

}
