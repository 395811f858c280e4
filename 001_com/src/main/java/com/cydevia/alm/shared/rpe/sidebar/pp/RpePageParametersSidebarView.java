/*
 * Builds and maintains the page-parameters sidebar: a toolbar with a menu button for adding
 * parameters, a scrollable one-column grid with one editor widget per parameter, and a bottom
 * panel owned by the changes object. Items are read from the event context's page parameters and
 * sorted by label, and grid rows mirror the items list index for index. Removing or inserting an
 * item updates the list and the grid together and then reports the change through recordChanges.
 * The constructor fills items before any widget exists, and runs init only after changes is
 * created, because init adds the bottom panel that changes owns.
 */
package com.cydevia.alm.shared.rpe.sidebar.pp;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.HierarchicalUrlParametersResolver;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.HtmlRichPageParameterInitializer;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Package-private view used by the page-parameters sidebar. Row i of the grid always shows the
 * editor of items.get(i).
 */
class RpePageParametersSidebarView {

    /**
     * Parent sidebar. addParameter reads the displayed scope from its model.
     */
    final RpePageParametersSidebar sidebar;
    
    @NotNull
    final UiContext context;
    
    /**
     * Kept sorted by parameter label. Its order is the order of the grid rows.
     */
    @NotNull
    final StrictListImpl<Item> items = new StrictListImpl<Item>();
    
    @NotNull
    final SharedCompositePanel mainPanel;
    
    @NotNull
    private final SharedMenuButton addParameterButton;
    
    @NotNull
    private final SharedGrid grid;
    
    /**
     * Receives a recordChanges call after every add or remove. Its bottom panel is the last child
     * of mainPanel.
     */
    @NotNull
    final RpePageParametersSidebarChanges changes;

    /**
     * Constructor.
     * @param sidebar parent sidebar.
     * @param eventContext context of RPE action.
     */
    RpePageParametersSidebarView(@NotNull RpePageParametersSidebar sidebar, @NotNull RpeEventContext eventContext) {
        this.sidebar = sidebar;
        this.context = eventContext.getUiContext();
        // Only touches items, so it can safely run before the panels, button and grid are created.
        this.fillItems(eventContext);
        this.mainPanel = context.create().composite().flowPanel();
        this.addParameterButton = context.create().button().menuButton();
        this.grid = this.context.create().composite().grid();
        // Must be created before init, which reads changes.bottomPanel.
        this.changes = new RpePageParametersSidebarChanges(this);
        this.init();
    }
    
    private void fillItems(@NotNull RpeEventContext eventContext) {
        // The map read with a null argument is re-typed by casting through the raw
        // ReadOnlyStrictMap. No check of each entry happens here, so an entry of another type
        // would only fail when it is used.
        ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) eventContext.getPageParameters().get(null);
        for (Map.Entry<String, RichPageParameterInternal> entry : pageParameters.entrySet()) {
            this.items.add(new Item(entry.getKey(), entry.getValue()));
        }
        sortItems();
    }
    
    /**
     * Sorts items in place by label using String.compareTo. The order is therefore case-sensitive:
     * "Zeta" sorts before "alpha" because uppercase letters compare lower. A null label would
     * throw.
     */
    void sortItems() {
        Collections.sort(this.items.asList(), new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                return item1.parameter.label().compareTo(item2.parameter.label());
            }
        });
    }

    /**
     * Init all.
     */
    private void init() {
        // Children are added in call order, so the toolbar comes first, then the scrolling grid,
        // then the apply/cancel panel.
        this.mainPanel.setStylePrimaryName("cydevia-rpe-pageParametersSidebar-flowPanel");
        this.createToolbar();
        this.createScrollPanel();
        this.fillGrid();
        this.mainPanel.add(this.changes.bottomPanel.getWidget());
    }
    
    private void createToolbar() {
        SharedSimplePanel toolbarPanel = this.context.create().composite().simplePanel();
        toolbarPanel.setStylePrimaryName("cydevia-rpe-pageParametersSidebar-toolbarPanel");
        SharedPanel horizontalPanel = this.context.create().composite().horizontalPanel();
        {
            // The builder chain configures the menu button and returns it as a SharedButton, so
            // the debug id lands on the same widget that is added below.
            SharedButton addButton = this.addParameterButton
                    .withArrow()
                    .setLabel(this.context.localization().getString("richpages.pageParameters.addParameter"))
                    .setIcon("/cydevia/ria/images/actions/create_artifact.png")
                    .setStylePrimaryName("cydevia-rpe-pageParametersSidebar-toolbarButton");
            addButton.ensureDebugId("cydevia-pageParametersSidebar-addParameterButton");
            horizontalPanel.add(this.addParameterButton);
            // Menu entries are added only after the button is placed in the toolbar.
            this.fillAddParameterButton();
        }
        toolbarPanel.setContent(horizontalPanel);
        this.mainPanel.add(toolbarPanel);
    }
    
    private void createScrollPanel() {
        SharedScrollPanel scrollPanel = this.context.create().composite().scroll();
        scrollPanel.setStylePrimaryName("cydevia-rpe-pageParametersSidebar-scrollPanel");
        // Only vertical scrolling is allowed, because the grid has a single column.
        scrollPanel.setHorizontalScrollbarCanBeVisible(false);
        SharedSimplePanel simplePanel = this.context.create().composite().simplePanel();
        {
            simplePanel.setStylePrimaryName("cydevia-rpe-pageParametersSidebar-mainPanel");
            simplePanel.ensureDebugId("cydevia-pageParametersSidebar-mainPanel");
            simplePanel.setContent(this.grid);
            scrollPanel.setContent(simplePanel);
        }
        this.mainPanel.add(scrollPanel);
    }
    
    /**
     * Resizes the grid to one row per item and rewrites every row from the current items order.
     * Callers run it after sorting so the rows follow the new order.
     */
    void fillGrid() {
        this.grid.resize(this.items.size(), 1);
        int i = 0;
        for (Item item : this.items) {
            this.setParameterWidgetToGrid(i, item);
            i++;
        }
    }
    
    private void setParameterWidgetToGrid(int rowNumber, @NotNull Item item) {
       // Editors shown in the grid get a callback created with forExisting true.
       this.grid.getCell(rowNumber, 0).setWidget(item.parameter.getEditorWidget(this.context, this.createCallback(item, true)));
    }
    
    /**
     * Finds the item by identity, starting at index 0, then removes the grid row and the list
     * entry at that same index so the two stay aligned.
     */
    void remove(@NotNull Item item)  {
        int index = this.items.indexOfInstance(item, 0);
        this.grid.removeRow(index);
        this.items.remove(index);
        this.changes.recordChanges(null, null);
    }
    
    @NotNull
    private ParameterEditorCallback createCallback(@NotNull Item forItem, boolean forExisting) {
        return new RpePageParametersSidebarCallback(this, forItem, forExisting);
    }
    
    private void fillAddParameterButton() {
        for (RichPageParameterEnum parameterEnum : RichPageParameterEnum.values()) {
            // ObjectSelector is offered only when early adoption is enabled. Every type offered
            // must also pass canBeAddedAsPageParameterDirectly.
            if (RichPageParameterEnum.ObjectSelector == parameterEnum) {
                if (!this.context.config().canUseEarlyAdoption()) {
                    continue;
                }
            }
            if (parameterEnum.canBeAddedAsPageParameterDirectly()) {
                this.addParameterToButton(parameterEnum);
            }
        }
    }
    
    private void addParameterToButton(RichPageParameterEnum parameterEnum) {
        this.addParameterButton.addMenuItem(context.create().button().menuItem(parameterEnum.label(this.context.localization())).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                // valueOf(name()) resolves to the same constant the menu item was built for. A
                // fresh parameter instance is created on every selection.
                RichPageParameterEnum selected = RichPageParameterEnum.valueOf(parameterEnum.name());
                RichPageParameterInternal parameter = selected.createInstance(context);
                addParameter(null, parameter, true);
            }
        }));
    }
    
    /**
     * Does not add the item to the list. When initialization is required, it initializes the
     * parameter with the displayed scope, an empty parameter map and a new hierarchical resolver.
     * It then opens the setup dialog, passing the add button and a callback created with
     * forExisting false. New parameters from the menu arrive here with a null id.
     */
    void addParameter(@Nullable String id, @NotNull RichPageParameterInternal parameter, boolean isInitializationRequired) {
        Item item = new Item(id, parameter);
        Scope scope = this.sidebar.getRpeModel().getDisplayedScope();
        if (isInitializationRequired) {
            HtmlRichPageParameterInitializer initializer = new HtmlRichPageParameterInitializer(
                null, 
                false, 
                scope, 
                new StrictMapImpl<String, RichPageParameterInternal>(), 
                new HierarchicalUrlParametersResolver());
            parameter.initialize(initializer);
        }
        parameter.showParameterSetupDialog(this.context, addParameterButton, createCallback(item, false));
    }
    
    /**
     * Appends a row for the new item, then sorts and calls fillGrid so every row is rewritten in
     * label order. For example, with A and C listed, adding B puts it in row 2 first; after
     * sorting the list is A, B, C and all three rows are rewritten.
     */
    void addItem(@NotNull Item item) {
        int index = this.items.size();
        this.items.add(item);
        this.grid.insertRow(index);                
        this.setParameterWidgetToGrid(index, item);
        sortItems();
        this.fillGrid();
        this.changes.recordChanges(null, null);
    }
    
    /**
     * Calls validate on each listed parameter in display order.
     */
    void validate() {
        for (Item item : this.items) {
                item.parameter.validate();
        }
    }
    
    /**
     * Pairs a parameter with its page-parameter id. The id stays null for parameters created from
     * the add menu.
     */
    static class Item {
        String id;
        
        @NotNull
        final RichPageParameterInternal parameter;
        
        protected Item(@Nullable String id, RichPageParameterInternal parameter) {
            this.id = id;
            this.parameter = parameter;
        }
        
        /**
         * Throws IllegalStateException if the id is already a key, so two items with the same id
         * cannot both be put into one map.
         */
        public void addTo(@NotNull StrictMap<String, RichPageParameterInternal> map) {
            if (map.containsKey(this.id)) {
                throw new IllegalStateException("Map already contains parameter with id: " + this.id);
            }
            map.put(this.id, this.parameter);
        }
    }

}
