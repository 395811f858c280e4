/*
 * Base UI for editing one rich page parameter. The constructor builds the widgets through the
 * UiContext factory and nests them: a header (label plus cog menu button) and an RPC-aware wrapper
 * around the content panel. Subclasses decide where the header and wrapper go in the outer panel
 * and fill the content panel. Menu items come from addMenuItem or
 * addPageParameterDefinitionMenuItems, and getUiProxy hides an empty menu button before handing
 * out the outer panel. Menu actions and value events are reported through the
 * ParameterEditorCallback.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;

// Raw usage is ok
@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class ParameterEditor<T extends ParameterImplBase> {

    // Debug ids applied through ensureDebugId so each panel can be located;
    // NoncollapsibleParameterEditor uses MAIN_PANEL_DEBUG_ID for its static panel.
    public static final String MAIN_PANEL_DEBUG_ID = "cydevia-ParameterEditor-mainPanel";
    public static final String HEADER_PANEL_DEBUG_ID = "cydevia-ParameterEditor-headerPanel";
    public static final String LABEL_DEBUG_ID = "cydevia-ParameterEditor-label"; 
    public static final String SWITCH_DEBUG_ID = "cydevia-ParameterEditor-switch";
    public static final String OUTER_PANEL_DEBUG_ID = "cydevia-ParameterEditor-outerPanel";
    
    @NotNull
    protected final T parameter;
    
    @NotNull
    protected final UiContext context;
    
    @NotNull
    protected final ParameterEditorCallback callback;
    
    // Root widget returned by getUiProxy; this class adds nothing to it, and subclasses place the
    // header and wrapper there.
    @NotNull
    protected final SharedCompositePanel outerPanel;
    
    // Holds the label and the switch button; subclasses decide whether and where it is attached.
    @NotNull
    protected final SharedPanel headerPanel;
    
    // Wraps contentPanel and is the target of showProgessIndicator.
    @NotNull
    protected final SharedRpcAwarePanel rpcContentWrapper;
    
    @NotNull
    protected final SharedPanel contentPanel;
    
    // Cog menu; its cell gets a hidden style while it has no items.
    @NotNull
    protected final SharedMenuButton switchButton;
    
    @NotNull
    protected final SharedLabel labelWidget;
    
    public ParameterEditor(
            @NotNull T parameter,
            @NotNull UiContext context,
            @NotNull ParameterEditorCallback callback) {
        this.parameter = parameter;
        this.context = context;
        this.callback = callback;
        
        // Widgets are created before init styles and nests them. The label widget reads parameter
        // through getParameterLabel, so parameter must be assigned above first.
        outerPanel = context.create().composite().flowPanel();
        headerPanel = context.create().composite().horizontalPanel();
        rpcContentWrapper = context.create().composite().rpcAwarePanel();
        contentPanel = context.create().composite().verticalPanel();
        labelWidget = context.create().simple().label(getParameterLabel());
        switchButton = context.create().button().menuButton();
        init();
    }

    private void init() {
        outerPanel.setStylePrimaryName("cydevia-rpe-ParameterEditor-outerPanel").
                ensureDebugId(OUTER_PANEL_DEBUG_ID);
        rpcContentWrapper.
                setUseContentHeight(true).
                setStylePrimaryName("cydevia-rpe-ParameterEditor-rpcContentWrapper").
                setPanelStyle(SharedRpcAwarePanelStyle.Small);
        // The content panel becomes the wrapper's content; the wrapper itself is placed by
        // subclasses.
        rpcContentWrapper.setContent(contentPanel);
        contentPanel.setStylePrimaryName("cydevia-rpe-ParameterEditor-contentPanel");

        labelWidget.setStylePrimaryName("cydevia-rpe-ParameterEditor-parameterLabel").
                ensureDebugId(LABEL_DEBUG_ID);
        switchButton.setIcon("/cydevia/ria/images/actions/cog.png").
                setStylePrimaryName("cydevia-rpe-ParameterEditor-switchButton").
                ensureDebugId(SWITCH_DEBUG_ID);
        headerPanel.setStylePrimaryName("cydevia-rpe-ParameterEditor-headerPanel").
                ensureDebugId(HEADER_PANEL_DEBUG_ID);
        
        headerPanel.add(labelWidget);
        headerPanel.setStyleNameFor(labelWidget, "cydevia-rpe-ParameterEditor-parameterLabelCell");
        headerPanel.add(switchButton);
        headerPanel.setStyleNameFor(switchButton, "cydevia-rpe-ParameterEditor-switchButtonCell");
    }
    
    public final void addMenuItem(@NotNull SharedMenuItem item) {
        // Separators go only between items: adding two items yields item, separator, item.
        if (!switchButton.isEmpty()) {
            switchButton.addSeparator();
        }
        switchButton.addMenuItem(item);
        // Restores the visible cell style in case handleEmptySwitchButton hid it earlier.
        headerPanel.setStyleNameFor(switchButton, "cydevia-rpe-ParameterEditor-switchButtonCell");
    }
    
    @NotNull
    protected final String getParameterLabel() {
        // Never returns null, so callers such as initHeader can call isEmpty directly.
        return StringUtils.getNotNull(parameter.label());
    }  
    
    public void setLabel(@NotNull String label) {
        labelWidget.setLabel(label);
    }
    
    @NotNull
    public SharedWidget<?> getUiProxy() {
        // Checked on every call: a button still empty here gets the hidden cell style, and a later
        // addMenuItem makes it visible again.
        handleEmptySwitchButton();
        return outerPanel;
    }
    
    // Subclasses refresh their widgets from the parameter's current state.
    protected abstract void updateUi();
    
    protected final void handleEmptySwitchButton() {
        if (switchButton.isEmpty()) {
            headerPanel.setStyleNameFor(switchButton, "cydevia-rpe-ParameterEditor-switchButtonCell-hidden");
        }
    }
    
    public void showProgessIndicator(boolean show) {
        // true shows and false hides the progress indicator on the content wrapper.
        if (show) {
            rpcContentWrapper.showProgress();
        } else {
            rpcContentWrapper.hideProgress();
        }
    }
    
    protected final boolean isWidgetParameter() {
        return parameter.isWidgetParameter;
    }
    
    protected final boolean isInherited() {
        // True when the parameter's inherited parameter provider reports an existing inheritance.
        return getInheritedParameterProvider().inheritanceExists();
    }
    
    @NotNull
    protected final InheritedParameterProvider<T> getInheritedParameterProvider() {
        return parameter.inheritedParameterProvider;
    }
    
    protected final void addPageParameterDefinitionMenuItems() {
        // Edit, duplicate and delete items are added only when the callback reports a page
        // parameter definition; EMPTY_ADAPTER reports false, so none appear.
        if (!callback.isPageParameterDefinition()) {
            return;
        }
        // Same separator rule as addMenuItem, so these three items follow any existing items after
        // one separator.
        if (!switchButton.isEmpty()) {
            switchButton.addSeparator();
        }
        switchButton.addMenuItem(context.create().button().menuItem(
                        context.localization().getString("richpages.parameter.editMenuItem")).
                        setSelectionHandler(new Runnable() {

                            @Override
                            public void run() {
                                // Passes the switch button and the callback to the parameter's
                                // showParameterSetupDialog.
                                parameter.showParameterSetupDialog(context, switchButton, callback);
                            }}));
        switchButton.addMenuItem(context.create().button().menuItem(
                        context.localization().getString("richpages.parameter.duplicateMenuItem")).
                        setSelectionHandler(new Runnable() {

                            @Override
                            public void run() {
                                // Duplicating is left to the callback owner.
                                callback.duplicate();
                            }}));
        switchButton.addMenuItem(context.create().button().menuItem(
                context.localization().getString("richpages.parameter.deleteMenuItem")).
                setSelectionHandler(new Runnable() {

                    @Override
                    public void run() {
                        // Deleting is left to the callback owner.
                        callback.delete();
                    }}));
    }
    
    @NotNull
    public static final ImmutableStrictList<? extends SharedItem> createLoadingItem(@NotNull UiContext context) {
        // Returns an immutable list of one item holding the localized loading text.
        return new StrictListImpl<SharedItem>(
                new SharedItemImpl(context.localization().getString("definition.loadingBig"))).
                        toImmutable();
    }
    
    @NotNull
    protected final SharedItem createNotSelectedItem() {
        return new SharedItemImpl<>(context.localization().getString("definition.notSelected"));
    }
    
    public void processDependenciesIfIsSource() {
        // The callback is notified only when this parameter is a dependency source.
        if (parameter.isDependencySource()) {
            callback.processDependencies();
        }
    }
}
