/*
 * Provides a scope picker built on a shared combo. It lists "current", the repository, an optional
 * selected scope and a trailing "select…" entry. The combo first shows a single loading item. The
 * scope names are then resolved: on the client by a server round trip through ScopeNameRequest,
 * elsewhere directly from paths. The real list is installed in scopeNamesLoaded. Choosing
 * "select…" opens CustomProjectSelectorDialog, which inserts the picked project with
 * selectItemInCombo. lastSelectedItem records the last real choice, so it can be restored and so
 * handlers fire only on actual changes.
 */
package com.cydevia.alm.shared.widget.input.scope;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.internal.shared.navigation.JSSlave;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.ProjectTreeNode;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedScopeSelector implements HasUiProxy {

    public static final String scopeSelectorDebugId = "scopeSelectorDebugId";
    /**
     * Handlers are called with a null event; they are expected to read getSelectedScope
     * themselves.
     */
    @NotNull private final StrictList<SharedEventHandler> selectionChangeHandlers = new StrictListImpl<SharedEventHandler>();
    @NotNull final UiContext context;
    @NotNull private final SharedCombo<ComboItem> scopeCombo;
    @NotNull  final ComboItem current;
    @NotNull private final ComboItem repository;
    private final ComboItem selected;
    @NotNull final ComboItem select;
    /**
     * Read by the dialog to preselect a tree node, and restored into the combo when the dialog
     * closes.
     */
    ComboItem lastSelectedItem;
    /**
     * Set while scopeNamesLoaded replaces the items, so that programmatic selection neither fires
     * handlers nor opens the dialog.
     */
    private boolean ignoreChange;
    
    public SharedScopeSelector(@NotNull UiContext context, @NotNull Scope currentScope, @Nullable Scope selectedScope) {
        this.context = context;
        
        // "/current/" is a marker id, not a path; getSelectedScope maps this item to null.
        current = new ComboItem("/current/", context.localization().getString("definition.current"));
        current.setMyIcon("/cydevia/ria/images/projectlist/project_closed.gif");
        // The id is the global scope's path, so fromPath on it yields the global scope again.
        repository = new ComboItem(new ScopeFactoryImpl().global().path(), getRepoText());
        repository.setMyIcon("/cydevia/ria/images/repository_persp.gif");
        selected = createSelectedItem(selectedScope);
        select = new ComboItem("/select/", context.localization().getString("definition.selectWithDots"));
        scopeCombo = context.create().input().combo().emptySelectionIsProhibited().ensureDebugId(scopeSelectorDebugId);
        scopeCombo.setItems(createLoadingItem());
        scopeCombo.selectByIndex(0);
        scopeCombo.addSelectionChangedHandler(new SharedEventHandler() {
            
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (ignoreChange) {
                    return;
                }
                ComboItem selected = scopeCombo.getSelectedItem();
                if (selected == null) {
                    return;
                }
                // The "select…" entry opens the dialog instead of firing. lastSelectedItem stays
                // unchanged so the dialog callback can restore it.
                if (selected == select) {
                    selectProject();
                } else {
                    if (lastSelectedItem != selected) {
                        fireSelectionChanged();
                        lastSelectedItem = selected;
                    }
                }
            }
        });
        // Called after the handler is registered, because the asynchronous callback relies on
        // ignoreChange to mute it.
        initialize(currentScope, selectedScope);
    }
    
    @Nullable
    private ComboItem createSelectedItem(@Nullable Scope selectedScope) {
        // Returns null for a missing or global selected scope; the repository item stands for
        // global. The label stays as the loading text until scopeNamesLoaded sets the resolved
        // name.
        if (selectedScope == null) {
            return null;
        }
        String id = selectedScope.projectId();
        ComboItem selected = null;
        if (id == null) {
            if (selectedScope.isGlobal()) {
                return null;
            }
            selected = new ComboItem(selectedScope.path(), context.localization().getString("definition.loadingBig"));
        } else {
            selected = new ComboItem(selectedScope.path(), context.localization().getString("definition.loadingBig"));
        }
        selected.setMyIcon(getIcon(selectedScope));
        return selected;
    }
    
    @NotNull
    private String getRepoText() {
        // Off the client the Workbench is not consulted, so only the default repository text is
        // used.
        if (GWT.isClient()) {
            JSSlave s = Workbench.getInstance().getInitData().currentSlave;
            if (s != null) {
                return s.label  + " " +  context.localization().getString("definition.repository");
            } 
        }
        return context.localization().getString("definition.defaultRepository");
    }
        
    @NotNull
    private Scope getScope(@NotNull Scope currentScope, @Nullable Scope selectedScope) {
        if (selectedScope != null) {
            return selectedScope;
        } else {
            return currentScope;
        }
    }

    @NotNull
    private ImmutableStrictList<ComboItem> createLoadingItem() {
        return new StrictListImpl<ComboItem>(new ComboItem("/loading/", context.localization().getString("definition.loadingBig"))).toImmutable();
    }
    
    private void initialize(@NotNull final Scope currentScope, @Nullable final Scope selectedScope) {
        // With no server call, names come from paths: a current path of "/alpha" gives the
        // description "alpha".
        if (!GWT.isClient()) {
            Scope scope = getScope(currentScope, selectedScope);
            ScopeNameRequest r = new ScopeNameRequest();
            r.currentName = getNameFromPath(currentScope.path());
            r.selectedName = getNameFromPath(scope.path());
            scopeNamesLoaded(selectedScope, r);
        } else {
            // The combo keeps the loading item until this callback delivers the resolved names.
            context.service().universalService().initialize(new ScopeNameRequest(currentScope, selectedScope), new RPCCallback<ScopeNameRequest>() {

                @Override
                public void callback(ScopeNameRequest result) {
                    scopeNamesLoaded(selectedScope, result);
                }
                
            });
        }
    }
    
    @NotNull
    private ImmutableStrictList<ComboItem> getDefaultItems() {
        // The order matters: "select…" must stay last, and with four items the selected slot is
        // index 2, which selectItemInCombo relies on.
        if (selected == null) {
            return new StrictListImpl<ComboItem>(current, repository, select).toImmutable();
        }
        return new StrictListImpl<ComboItem>(current, repository, selected, select).toImmutable();
    }

    private void scopeNamesLoaded(@Nullable Scope selectedScope, @NotNull ScopeNameRequest result) {
        try {
            // The flag is reset in the finally block, so an exception while rebuilding the list
            // cannot leave the combo muted.
            ignoreChange = true;
            if (selected != null) {
                selected.setLabel(result.selectedName);
            }
            current.setLabel(context.localization().getString("definition.current"));
            current.setDescription(result.currentName);
            scopeCombo.setItems(getDefaultItems());
            ComboItem selection = getSelectedItem(selectedScope);
            scopeCombo.select(selection);
            // Recorded directly because the suppressed handler did not record it.
            lastSelectedItem = selection;
        } finally {
            ignoreChange = false;
        }
    }
    
    @NotNull
    private ComboItem getSelectedItem(@Nullable Scope s) {
        // A global scope maps to the repository item, any other non-null scope to the selected
        // item, and null to "current".
        if (s != null) {
            if (s.isGlobal()) {
                return repository;
            } else {
                return selected;
            }
        }
        return current;
    }
    
    @Override
    @NotNull
    public SharedWidget getUiProxy(@NotNull UiContext context) {
        return scopeCombo;
    }
    
    @NotNull
    public SharedScopeSelector addSelectionChangedHandler(@NotNull SharedEventHandler eventHandler) {
        selectionChangeHandlers.add(eventHandler);
        return this;
    }
    
    /**
     * Null means no explicit scope: nothing selected, "current" or "select…". Any other item's id
     * is parsed back into a scope path.
     */
    @Nullable
    public Scope getSelectedScope() {
        ComboItem combo = scopeCombo.getSelectedItem();
        if (combo == null) {
            return null;
        }
        if (combo == current) {
            return null;
        }
        if (combo == select) {
            return null;
        }
        return new ScopeFactoryImpl().fromPath(combo.getId()); 
    }
    
    private void selectProject() {
        setOuterDialogModal(false);
        // The one-element array lets the callback, created before the dialog, reach the dialog to
        // unregister it.
        final CustomProjectSelectorDialog[] dRef = new CustomProjectSelectorDialog[1];
        final IJSCallback callback = new IJSCallback() {
            @Override
            public void callBack() {
                // This moves the combo off "select…". Because the restored item equals
                // lastSelectedItem, the handler does not fire again. After a pick,
                // lastSelectedItem is already the new item.
                scopeCombo.select(lastSelectedItem == null ? current : lastSelectedItem);
                if (dRef[0] != null) {
                    JWindow.getTopLevelWindow().unRegisterChild(dRef[0]);
                }
                setOuterDialogModal(true);
            }
        };
        dRef[0] = new CustomProjectSelectorDialog(this, callback);
        dRef[0].setCloseCallback(callback);
        JWindow.getTopLevelWindow().registerChild(dRef[0]);
        dRef[0].show();
    }
    
    /**
     * A hook for subclasses. It is called with false before the dialog opens and with true when it
     * closes; here it does nothing.
     */
    protected void setOuterDialogModal(boolean modal) {
        // do nothing.
    }

    void selectItemInCombo(@NotNull ComboItem item) {
        // An item already in the list is only selected. Otherwise, with four items (slot at index
        // 2 occupied), slot 2 is replaced. With three items, [current, repository, select], the
        // item is inserted at index 2 before "select…".
        if (!scopeCombo.getItems().contains(item)) {
            ReadOnlyStrictList<ComboItem> items = scopeCombo.getItems();
            StrictListImpl<ComboItem> newItems = new StrictListImpl<ComboItem>(items);
            if (newItems.size() == 4) {
                newItems.set(2, item);
            } else {
                newItems.add(newItems.size() - 1, item);
            }
            scopeCombo.setItems(newItems.toImmutable());
        }
        // Selecting fires the handler, which notifies listeners and records the item when it
        // differs from lastSelectedItem.
        scopeCombo.select(item);
    }

    private void fireSelectionChanged() {
        for (SharedEventHandler  eventHandler : selectionChangeHandlers) {
            eventHandler.handle(null);
        }
    }
    
    @NotNull
    private String getIcon(@NotNull ProjectTreeNode node) {
        // The node's own icon wins. Otherwise type 1 gets the closed-project image and any other
        // type gets the project-group image.
        if (node.icon != null) {
            return node.icon;
        } else {
            if (node.type == 1) {
                return "/cydevia/ria/images/projectlist/project_closed.gif";
            }
            return "/cydevia/ria/images/projectlist/project_group_closed.gif";
        }
    }
    
    @NotNull
    private String getIcon(@NotNull Scope scope) {
        return scope.projectId() == null ?
                "/cydevia/ria/images/projectlist/project_group_closed.gif" : "/cydevia/ria/images/projectlist/project_closed.gif";
    }
    
    @NotNull
    ComboItem createComboItem(@Nullable IScope scope, @NotNull ProjectTreeNode node) {
        // A null scope is treated as global. A node with a blank id reuses the shared repository
        // item instead of adding a duplicate entry.
        Scope myScope = scope == null ? new ScopeFactoryImpl().global() : new ScopeImpl(scope);
        ComboItem res;
        if (StringUtils.isEmptyTrimmed(node.id)) {
            res = repository;
        } else {
            res = new ComboItem(myScope.path(), node.label);
            res.setMyIcon(getIcon(node));
        }
        return res;
    }
    
    @NotNull
    static String getNameFromPath(@Nullable String path) {
        // Strips the leading slash, so "/a/b" gives "a/b". A null path or one without a leading
        // slash gives an empty string.
        return path != null && path.startsWith("/") ? path.substring(1) : "";
    }

    public void setEnabled(boolean enabled) {
        scopeCombo.setEnabled(enabled);
    }
}
