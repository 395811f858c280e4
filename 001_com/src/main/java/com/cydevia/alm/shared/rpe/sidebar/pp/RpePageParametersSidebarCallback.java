/*
 * Connects a parameter editor to one item of the page-parameters view. It checks id uniqueness
 * against the view's other items. When editing finishes, a new item is added to the view, and an
 * existing item records a change. That change is recorded at once when the id stays the same.
 * After a rename, it waits until the widgets sidebar has loaded so that the old-to-new id pair is
 * kept. Duplicate, delete and value changes are forwarded to the view.
 */
package com.cydevia.alm.shared.rpe.sidebar.pp;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.rpe.RpeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RpePageParametersSidebarCallback implements ParameterEditorCallback {
	@NotNull
	private final RpePageParametersSidebarView view;
	@NotNull
	private final RpePageParametersSidebarView.Item item;
	/**
	 * True when the item already exists in the view; false for a new parameter, which is added
	 * only when setup finishes.
	 */
	private final boolean forExisting;

	RpePageParametersSidebarCallback(@NotNull RpePageParametersSidebarView view, @NotNull RpePageParametersSidebarView.Item item, boolean forExisting) {
		this.view = view;
		this.item = item;
		this.forExisting = forExisting;
	}

	@Override
	public boolean isPageParameterDefinition() {
		return true;
	}

	@Override
	public boolean isIdUnique(@NotNull String id) {
		for (RpePageParametersSidebarView.Item i : view.items) {
			// The identity check skips the edited item itself, so keeping its current id counts as
			// unique.
			if (i != item && id.equals(i.id)) {
				return false;
			}
		}
		return true;
	}

	@Override
	@Nullable
	public String getId() {
		return item.id;
	}

	@Override
	public void parameterSetupFinished(@NotNull final String newId) {
		final String oldId = item.id;
		// The new id is stored before branching, so oldId keeps the previous value; renaming "a"
		// to "b" records the pair a to b.
		item.id = newId;
		if (forExisting) {
			if (newId.equals(oldId)) {
				view.sortItems();
				view.fillGrid();
				view.changes.recordChanges(null, null);
			} else {
				final RpeModel model = view.sidebar.getRpeModel();
				// A rename is recorded only once the widgets sidebar has loaded.
				model.getSidebarModel().getWidgetsSidebar().executeAfterLoad(new Runnable() {
					@Override
					public void run() {
						view.changes.recordChanges(oldId, newId);
					}
				});

			}
		} else {
			view.addItem(item);
		}
	}

	@Override
	public void duplicate() {
		view.addParameter(item.id, item.parameter.myClone(), false);
	}

	@Override
	public void delete() {
		view.remove(item);
	}

	@Override
	public void valueChanged() {
		// Edits to an item that has not been added yet record nothing here.
		if (forExisting) {
			view.changes.recordChanges(null, null);
		}
	}

	@Override
	public void processDependencies() {
	}

	@Override
	public boolean isSaveSupported() {
		return false;
	}

	@Override
	public void saveParameter(@NotNull RichPageParameterInternal parameter) {
		throw new UnsupportedOperationException();
	}
}
