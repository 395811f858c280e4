/*
 * Single-value UI for an enumeration parameter, built on a combo box that does not allow an empty
 * selection and is disabled when the value is inherited. The constructor creates the combo,
 * registers the selection handler and then calls the subclass's loadItems. Each selection change
 * goes through handleChange, which asks the subclass's updateModel whether the parameter changed
 * and only then notifies the callback and dependency processing. The helpers put a "not selected"
 * placeholder at the top, remove that same placeholder, or append and select an item that is not
 * among the loaded ones.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSingleEnumUi<T extends AbstractEnumParameterImpl, E extends AbstractEnumParameterEditor<T>> implements EnumUi {
    public static final String comboDebugId = "combo-debug-id";
    @NotNull
    protected final T parameter;
    @NotNull
    protected final E editor;
    @NotNull
    protected final UiContext context;
    @NotNull
    protected final ParameterEditorCallback callback;
    @NotNull
    protected final SharedCombo<SharedItem> combo;
    protected boolean ignoreChange;
    protected SharedItem notSelectedItem;

    public AbstractSingleEnumUi(@NotNull final E editor) {
        this.editor = editor;
        this.parameter = editor.getParameter();
        this.context = editor.getContext();
        this.callback = editor.getCallBack();

        combo = createCombo();
        combo.setEnabled(!editor.isInheritedParameter());

        // loadItems runs inside this constructor, before subclass field initializers have run, so
        // subclass implementations cannot rely on their own fields yet.
        initCombo();
    }

    @NotNull
    protected SharedCombo createCombo() {
        return ((SharedCombo) context.create().input().combo().ensureDebugId(comboDebugId)).emptySelectionIsProhibited();
    }

    private void initCombo() {
        combo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                handleChange();
            }
        });
        loadItems();
    }

    private void handleChange() {
        // While ignoreChange is set, selection events are dropped, so code that changes the combo
        // itself does not trigger model updates or notifications.
        if (ignoreChange) {
            return;
        }
        // Notifications go out only when updateModel reports that the parameter actually changed.
        if (updateModel()) {
            this.callback.valueChanged();
            this.editor.processDependenciesIfIsSource();
        }
    }

    protected abstract void loadItems();

    /**
     * The placeholder goes in at index 0, and its reference is kept so removeNotSelectedItem can
     * remove that exact item later.
     */
    protected void addNotSelectedItem() {
        final StrictListImpl<SharedItem> items = new StrictListImpl<SharedItem>(combo.getItems());
        this.notSelectedItem = editor.createNewNotSelectedItem();
        items.add(0, this.notSelectedItem);
        combo.setItems(items.toImmutable());
    }

    protected void removeNotSelectedItem() {
        final StrictListImpl<SharedItem> items = new StrictListImpl<SharedItem>(combo.getItems());
        items.remove(this.notSelectedItem);
        combo.setItems(items.toImmutable());
    }

    /**
     * The item is appended after the loaded items and then selected, so a value with no loaded
     * match can still be shown.
     */
    protected void addAndSelectUndefinedItem(@NotNull final SharedItem item) {
        final StrictListImpl<SharedItem> items = new StrictListImpl<SharedItem>(combo.getItems());
        items.add(item);
        combo.setItems(items.toImmutable());
        combo.select(item);
    }

    @NotNull
    @Override
    public SharedWidget getWidget() {
        return combo;
    }

    @Override
    public boolean isMulti() {
        return false;
    }
}
