/*
 * Tracks unsaved edits in the page-parameters sidebar: whether anything changed, which ids were
 * renamed, the bottom panel buttons and the dirty decoration on page widgets. recordChanges marks
 * the state as dirty. applyChanges collects every item into a new parameter map and runs one
 * RpeSetPageParametersCommand on the editor's command stack. clearChangedState resets everything.
 * The bottom panel's cancel button rebuilds the whole view to drop edits.
 */
package com.cydevia.alm.shared.rpe.sidebar.pp;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetDecoratorAction;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RpePageParametersSidebarChanges {
	@NotNull
	private final RpePageParametersSidebarView view;
	@NotNull
	public final RpeSidebarBottomPanel bottomPanel;
	@NotNull
	private final WidgetDecorator widgetDecorator;
	/**
	 * Keys are old ids and values are new ids. Renaming a to b and then b to c stores two entries,
	 * while renaming the same old id twice keeps only the latest target.
	 */
	@NotNull
	private final StrictMap<String, String> changedIds = new StrictMapImpl<String, String>();
	private boolean wasChange;

	public RpePageParametersSidebarChanges(@NotNull final RpePageParametersSidebarView view) {
		this.view = view;
		widgetDecorator = new WidgetDecorator(view.sidebar.getRpeModel());
		bottomPanel = new RpeSidebarBottomPanel(view.context) {
			@Override
			protected void applyChanges() {
				RpePageParametersSidebarChanges.this.applyChanges(true);
			}

			@Override
			protected void cancelChanges() {
				RpePageParametersSidebarChanges.this.clearDecorations();
				view.sidebar.createAndShowView();
			}
		};
	}

	public void recordChanges(@Nullable String oldId, @Nullable String newId) {
		// Only renames pass both ids; plain edits pass nulls and just mark the state as dirty.
		if (oldId != null && newId != null) {
			changedIds.put(oldId, newId);
		}
		// The dirty decoration is applied only on the first change after a clear, so later edits
		// do not decorate again.
		if (!wasChange) {
			decorateAsDirty();
		}
		wasChange = true;
		bottomPanel.updateButtons(wasChange);
	}

	public void applyChanges(final boolean refreshWidgets) {
		// With no recorded change, apply does nothing, not even validation.
		if (!wasChange) {
			return;
		}
		view.validate();

		final RpeModel rpeModel = view.sidebar.getRpeModel();
		rpeModel.executeInContext().normal(new RunnableInContext<RpeEventContext>() {
			@Override
			public void run(@NotNull RpeEventContext context) {
				// The map is built from the view's items when the runnable runs, inside the event
				// context that the command needs.
				StrictMap<String, RichPageParameterInternal> newParameters = new StrictMapImpl<String, RichPageParameterInternal>();
				for (RpePageParametersSidebarView.Item item : view.items) {
					item.addTo(newParameters);
				}

				rpeModel.getCommandStack().executeHybridCommand(new RpeSetPageParametersCommand(rpeModel, context, newParameters, changedIds, refreshWidgets));
			}
		});
		// This resets the buttons, the rename map and the dirty decoration once the command has
		// been handed to executeInContext.
		clearChangedState();
	}

	public void clearChangedState() {
		wasChange = false;
		changedIds.clear();
		bottomPanel.updateButtons(wasChange);
		clearDecorations();
	}

	public boolean areThereChanges() {
		return wasChange;
	}

	private void decorateAsDirty() {
		widgetDecorator.execute(RpeWidgetDecoratorAction.DIRTY);
	}

	public void clearDecorations() {
		widgetDecorator.execute(RpeWidgetDecoratorAction.CLEAR);
	}
}
