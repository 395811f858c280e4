/*
 * Creates the GWT-side list box widgets behind the shared factory interface, handing the UiContext
 * given at construction to every widget it builds. Single lists differ only in the
 * mouse-over-select flag. Dual lists take two lists built beforehand plus a transformer between
 * their item types, and up/down buttons take the one list they act on.
 */
package com.cydevia.alm.client.widget.listbox;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.ListBoxItemTransformer;
import com.cydevia.alm.shared.widget.listbox.NoOpListBoxItemTransformer;
import com.cydevia.alm.shared.widget.listbox.SharedDualListBox;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.shared.widget.listbox.SharedListBoxFactory;
import com.cydevia.alm.shared.widget.listbox.SharedListBoxUpDownButtons;

import org.jetbrains.annotations.NotNull;

public class ClientListBoxFactory implements SharedListBoxFactory {
	@NotNull
	private final UiContext context;

	public ClientListBoxFactory(@NotNull UiContext context) {
		this.context = context;
	}

	@Override
	@NotNull
	public <E extends ListBoxItem> SharedListBox<E> plain() {
		// Passes false for mouse-over-select, so hovering does not select items in a plain list.
		return new ClientListBox<E>(context, false);
	}

	@Override
	@NotNull
	public <E extends ListBoxItem> SharedListBox<E> forPopup() {
		// Passes true for mouse-over-select, so popup lists select the item under the pointer.
		return new ClientListBox<E>(context, true);
	}

	@Override
	@NotNull
	public <E extends ListBoxItem> SharedListBoxUpDownButtons<E> plainUpDownButtons(@NotNull SharedListBox<E> list) {
		return new ClientListBoxUpDownButtons<E>(context, list);
	}

	@Override
	@NotNull
	public <L extends ListBoxItem, R extends ListBoxItem> SharedDualListBox<L, R> dual(@NotNull SharedListBox<L> left,
			@NotNull SharedListBox<R> right, @NotNull ListBoxItemTransformer<L, R> transformer) {
		return new ClientDualListBox<L, R>(context, left, right, transformer);
	}

	@Override
	@NotNull
	public <E extends ListBoxItem> SharedDualListBox<E, E> dualSimple(@NotNull SharedListBox<E> left,
			@NotNull SharedListBox<E> right) {
		// Both sides hold the same item type, so the NoOp transformer is supplied instead of
		// asking the caller for one.
		return new ClientDualListBox<E, E>(context, left, right, new NoOpListBoxItemTransformer<E>());
	}

}
