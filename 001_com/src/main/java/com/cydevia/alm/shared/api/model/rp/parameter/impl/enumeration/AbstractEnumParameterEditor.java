/*
 * Shows an enumeration parameter in a panel whose content is either a single-value UI or a
 * multi-value UI, and keeps that content matched to the parameter's multiple-values flag. The
 * constructor adds the container, builds the first UI through updateUi and then fills the switch
 * menu. Widget parameters get an inherited-value menu item; choosing it copies the inherited
 * values into the parameter and rebuilds or refreshes the UI before the callback is notified.
 * Subclasses supply the two concrete UIs, and the package-private accessors give those UIs the
 * parameter, callback, context, inheritance state and progress panel.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.NoncollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEnumParameterEditor<T extends AbstractEnumParameterImpl> extends NoncollapsibleParameterEditor<AbstractEnumParameterImpl> {
    @NotNull
    private final SharedSimplePanel container;
    private EnumUi ui;

    public AbstractEnumParameterEditor(
            @NotNull final AbstractEnumParameterImpl parameter,
            @NotNull final UiContext context,
            @NotNull final ParameterEditorCallback callback) {
        super(parameter, context, callback);
        // The container has to exist before updateUi runs, because updateUi puts the chosen UI's
        // widget into it.
        contentPanel.add(container = context.create().composite().simplePanel());
        updateUi();
        fillSwitcher();
    }

    protected void fillSwitcher() {
        if (isWidgetParameter()) {
            switchButton.addMenuItem(getInheritedParameterProvider().getMenuItem(context, new ParameterEditorCallback.SubAdapter(callback) {
                @Override
                public void valueChanged() {
                    final AbstractEnumParameterImpl inheritedParameter = getInheritedParameterProvider().inheritedParameter();
                    if (inheritedParameter != null) {
                        // The inherited list is assigned by reference, so both parameters hold the
                        // same list object.
                        AbstractEnumParameterEditor.this.parameter.values = inheritedParameter.values;
                    }
                    // The UI is refreshed before the parent callback is told that the value
                    // changed.
                    updateUi();
                    super.valueChanged();
                }
            }));
        } else {
            addPageParameterDefinitionMenuItems();
        }
    }

    public void validate() {
        // Before any UI has been built there is no UI state to push into the model, so this does
        // nothing.
        if (ui != null) {
            ui.updateModel();
        }
    }

    @Override
    protected void updateUi() {
        final boolean isParameterMulti = parameter.getAllowMultipleValues();
        // An existing UI of the right kind is only refreshed. If the flag no longer matches, a new
        // UI replaces it. For example, when allowMultipleValues turns from false to true, the
        // combo UI is dropped and a multi UI takes its place in the container.
        if (ui != null && ui.isMulti() == isParameterMulti) {
            ui.updateUi();
            return;
        }

        ui = isParameterMulti ? createMultiUi() : createSingleUi();
        container.setContent(ui.getWidget());
    }

    @NotNull
    protected abstract EnumUi createSingleUi();

    @NotNull
    protected abstract EnumUi createMultiUi();

    @NotNull
    SharedItem createNewNotSelectedItem() {
        return super.createNotSelectedItem();
    }

    @NotNull
    T getParameter() {
        // This is an unchecked cast, so the parameter given to the constructor must really be a T,
        // or callers will fail when they use the result.
        return (T) parameter;
    }

    @NotNull
    ParameterEditorCallback getCallBack() {
        return callback;
    }

    @NotNull
    UiContext getContext() {
        return context;
    }

    boolean isInheritedParameter() {
        return isInherited();
    }

    @Override
    public void showProgessIndicator(final boolean show) {
        if (ui != null) {
            ui.showProgressIndicator(show);
        }
    }

    @NotNull
    SharedRpcAwarePanel getRpcContentWrapper() {
        return this.rpcContentWrapper;
    }

}
