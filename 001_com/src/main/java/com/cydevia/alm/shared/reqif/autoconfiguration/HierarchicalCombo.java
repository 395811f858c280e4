/*
 * Links combo boxes into a tree in which a parent combo summarises its child combos. A child
 * registers with its parent, shares the parent's item list and starts from the parent's selection,
 * and setItems pushes lists down the tree. Picking an item on a parent copies it to the direct
 * children. When a child changes, the parent recomputes: if all children agree it shows their
 * item, otherwise it lists and selects differentSubItemsMarker.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HierarchicalCombo<T extends SharedItem> {

    @NotNull
    private final SharedCombo<SharedItem> combo;
    @Nullable
    private final HierarchicalCombo parent;
    @Nullable
    private SharedItem currentSelection;
    @NotNull
    private final SharedItem differentSubItemsMarker;
    @NotNull
    private final StrictList<HierarchicalCombo<T>> subItems = new StrictListImpl<>();
    @NotNull
    private ReadOnlyStrictList<T> items;
    @Nullable
    private ICallback<Void> selectionChangedCallback;

    public HierarchicalCombo(@NotNull final UiContext context, @Nullable final HierarchicalCombo<T> parent, @NotNull final SharedItem differentSubItemsMarker) {
        this.parent = parent;
        this.differentSubItemsMarker = differentSubItemsMarker;
        items = new ImmutableStrictList<>();
        // The combo starts disabled with a loading prompt and stays that way until setItems
        // receives a non-empty list.
        combo = context.create()
                .input()
                .combo()
                .setEnabled(false)
                .setPrompt(context.localization()
                        .getString("definition.loadingBig"));
        addSelectionChangedHandler();
        combo.select(null);
        // A parent showing the marker returns null from getSelectedItem, so the new child then
        // starts with no selection.
        if (parent != null) {
            parent.subItems.add(this);
            setItems(parent.items);
            T parentSelection = parent.getSelectedItem();
            if (parentSelection != null) {
                currentSelection = parentSelection;
                combo.select(currentSelection);
            }
        }
    }

    public ReadOnlyStrictList<T> getItems() {
        return items;
    }

    public void setItems(@NotNull final ReadOnlyStrictList<T> items) {
        this.items = items;
        // Clearing the prompt removes the loading text, and the list is forwarded to every child,
        // recursively down the tree.
        this.combo.setItems(items)
                .setPrompt("");
        for (HierarchicalCombo<T> subItem : subItems) {
            subItem.setItems(items);
        }
        // An empty list leaves the enabled state unchanged, so a new combo stays disabled; a
        // non-empty list gets the kept selection reapplied.
        if (!items.isEmpty()) {
            this.combo.setEnabled(true);
            this.combo.select(currentSelection);
        }
    }

    private void addSelectionChangedHandler() {
        this.combo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                SharedItem selected = HierarchicalCombo.this.combo.getSelectedItem();
                // Null selections from the widget are ignored, so clearing the combo never clears
                // currentSelection.
                if (selected != null) {
                    updateSelectedItem(selected);
                }
            }
        });
    }

    @Nullable
    public T getSelectedItem() {
        // Both the marker and no selection map to null; the cast is unchecked because
        // currentSelection may hold any SharedItem.
        return differentSubItemsMarker.equals(currentSelection) ? null : (T) currentSelection;
    }

    public void updateSelectedItem(@NotNull final SharedItem selected) {
        // This equality check ends the mutual calls with checkSubItems: re-selecting the current
        // item changes nothing and fires no callback.
        if (!selected.equals(currentSelection)) {
            currentSelection = selected;
            if (!currentSelection.equals(differentSubItemsMarker)) {
                // Only a root resets its list here, which drops a marker entry that checkSubItems
                // may have added.
                if (parent == null) {
                    this.combo.setItems(items);
                    this.combo.select(currentSelection);
                }
                // The marker is never pushed down, so children keep their differing choices while
                // the parent shows it.
                updateSubItems(ObjectUtils.notNull(currentSelection));
            }
            if (parent != null) {
                parent.checkSubItems();
            }
            if (selectionChangedCallback != null) {
                selectionChangedCallback.callback(null);
            }
        }
    }

    private void updateSubItems(@NotNull final SharedItem item) {
        for (HierarchicalCombo<T> subItem : subItems) {
            // Sets the field and widget directly instead of calling updateSelectedItem, so only
            // direct children change, their callbacks do not fire and they do not call back into
            // checkSubItems.
            subItem.currentSelection = item;
            subItem.combo.select(item);
        }
    }

    private void checkSubItems() {
        SharedItem item = null;
        boolean isSameType = true;
        // The first non-null child selection becomes the reference, and a later null or different
        // selection counts as disagreement; for example, children at X, X, Y stop at the third
        // child and produce the marker.
        for (HierarchicalCombo<T> subItem : subItems) {
            if (item == null) {
                item = subItem.currentSelection;
            } else if (!item.equals(subItem.currentSelection)) {
                isSameType = false;
                break;
            }
        }
        // With no children, or no child selected, the parent is left unchanged.
        if (item != null) {
            if (isSameType) {
                this.combo.setItems(items);
                updateSelectedItem(item);
            } else {
                // sub-combos disagree, so the marker is offered and selected
                StrictListImpl<SharedItem> newItems = new StrictListImpl<>();
                newItems.add(differentSubItemsMarker);
                newItems.addAll(items);
                this.combo.setItems(newItems);
                updateSelectedItem(differentSubItemsMarker);
            }
            // Syncs the widget even when updateSelectedItem returned early because the item was
            // unchanged, since the list may just have been replaced.
            this.combo.select(currentSelection);
        }
    }

    @NotNull
    public SharedCombo<SharedItem> getCombo() {
        return combo;
    }

    public void setSelectionChangedCallback(@Nullable final ICallback<Void> selectionChangedCallback) {
        this.selectionChangedCallback = selectionChangedCallback;
    }

}
