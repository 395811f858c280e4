/*
 * Edits a scope parameter through a scope selector placed in the content panel, writing the
 * selected scope back when the user changes it and then notifying the callback and any dependents.
 * updateUi rebuilds the selector when the parameter's scope no longer matches it, and otherwise
 * only refreshes the enabled state. For widget parameters the switch button gets an
 * inherited-value item that copies the inherited scope, refreshes the UI and calls the optional
 * bind handler.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.NoncollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.scope.SharedScopeSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScopeParameterEditor extends NoncollapsibleParameterEditor<ScopeParameterImpl> {

    /**
     * Reassigned each time initSelector runs, so a reference taken from getScopeSelector can be
     * out of date after updateUi rebuilds it.
     */
    SharedScopeSelector selector;
    @Nullable
    private SharedEventHandler bindChangeHandler;

    public ScopeParameterEditor(ScopeParameterImpl parameter, UiContext context, ParameterEditorCallback callback) {
        super(parameter, context, callback);
        initSelector();
        fillSwitcher();
    }

    private void initSelector() {
        selector = new SharedScopeSelector(context, parameter.getCurrentScope(), parameter.getSelectedScope());
        setScopeSelectorHandler();
        contentPanel.add(selector.getUiProxy(context));
        // Inherited values are shown but cannot be changed here.
        selector.setEnabled(!isInherited());
    }

    private void setScopeSelectorHandler() {
        selector.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                Scope newValue = selector.getSelectedScope();
                // A null selection always counts as a change, even if the parameter's scope is
                // already null. The scope is stored before the callback and dependents run, so
                // they see the new value.
                if (newValue == null || !checkScopesEqual(parameter.getSelectedScope(), newValue)) {
                    applyChanges();
                    callback.valueChanged();
                    processDependenciesIfIsSource();
                }
            }
        });
    }

    @Override
    protected void updateUi() {
        // The selector takes its scopes only when built, so a different parameter scope means
        // replacing the widget rather than updating it.
        if (!checkScopesEqual(selector.getSelectedScope(), parameter.getSelectedScope())) {
            contentPanel.remove(selector.getUiProxy(context));
            initSelector();
        } else {
            selector.setEnabled(!isInherited());
        }
    }

    public void addBindChangeHandler(@NotNull SharedEventHandler handler) {
        // Only one handler is kept; a later call replaces the earlier one.
        bindChangeHandler = handler;
    }

    private void fillSwitcher() {
        if (isWidgetParameter()) {
            switchButton
                    .addMenuItem(getInheritedParameterProvider().getMenuItem(context, new ParameterEditorCallback.SubAdapter(callback) {
                @Override
                public void valueChanged() {
                    ScopeParameterImpl inheritedParameter = getInheritedParameterProvider().inheritedParameter();
                    // With no inherited parameter the scope is left as is, but the UI is still
                    // refreshed and the handlers still run.
                    if (inheritedParameter != null) {
                        parameter.setScope(inheritedParameter.scope());
                    }
                    updateUi();
                    if (bindChangeHandler != null) {
                        bindChangeHandler.handle(null);
                    }
                    super.valueChanged();
                }
            }));
        } else {
            // Parameters that are not widget parameters get the page-definition menu items
            // instead.
            addPageParameterDefinitionMenuItems();
        }
    }

    public void applyChanges() {
        parameter.setScope(selector.getSelectedScope());
    }

    private boolean checkScopesEqual(@Nullable Scope firstScope, @Nullable Scope secondScope) {
        return ObjectUtils.areEqual(firstScope, secondScope);
    }

    public SharedScopeSelector getScopeSelector() {
        return selector;
    }

}
