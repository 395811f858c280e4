/*
 * Turns a list of specification tree items into a UI tree and ties its leaves to validation.
 * getUiProxy runs a fixed order: first the items are initialized, which creates each leaf's view
 * and configuration. Then the validation handlers are hooked to those views, then the tree widgets
 * are built, and finally leaves are selected or cleared. The hierarchic validation handler
 * combines a handler that tracks whether any specification is selected with every leaf view, and
 * its listener drives the callback given at construction. prepareConfigurationsForNextPage later
 * copies the configurations out of the same data model.
 */
package com.cydevia.alm.shared.doors;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.validation.CanCheckUnique;
import com.cydevia.alm.shared.reqif.validation.DuplicateValidationHandler;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.reqif.validation.ValidationHandler;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.tree.SharedTree;
import com.cydevia.alm.shared.widget.tree.SharedTreeItem;
import com.cydevia.alm.ui.shared.Closure;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class SpecificationTreeContainer implements HasUiProxy
{
    private static final long serialVersionUID = 1L;
    /**
     * Treated as the root level: each entry becomes a top-level tree item, and its module items
     * are rendered beneath it.
     */
    @NotNull
    private final StrictList<SpecificationTreeItem> dataModel;
    /**
     * Receives null when validation passes and a localized reason text when it fails.
     */
    @NotNull
    private final ICallback<String> nextDisabledCallback;
    /**
     * Root of validation; its children are the selection handler and every leaf view, all added in
     * initValidationHandlers.
     */
    @NotNull
    private final HierarchicValidationHandler validationHandler = new HierarchicValidationHandler();
    /**
     * Set by the leaf filled callbacks. It is valid when a leaf reports filled; otherwise it is
     * valid only while at least one leaf view is selected.
     */
    @NotNull
    private final ValidationHandler selectedValidationHandler = new ValidationHandler();
    /**
     * Fed lazily by the closure set in initItems, so each check sees the selection as it is at
     * that moment.
     */
    @NotNull
    private final DuplicateValidationHandler duplicateValidationHandler = new DuplicateValidationHandler();
    /**
     * Saved configurations. A leaf reuses the one matching its id, and when this collection is
     * empty every newly created leaf starts selected.
     */
    @NotNull
    private final StrictCollection<SpecificationConfigurationData> configurations;

    @NotNull
    public HierarchicValidationHandler getValidationHandler()
    {
        return validationHandler;
    }
    
    public SpecificationTreeContainer(@NotNull final StrictList<SpecificationTreeItem> dataModel,
            @NotNull final StrictCollection<SpecificationConfigurationData> configurations,
            @NotNull final ICallback<String> nCallback)
    {
        this.dataModel = dataModel;
        this.nextDisabledCallback = nCallback;
        this.configurations = configurations;
    }
    
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context)
    {
        // Order matters: init creates the leaf views and configurations. The validation wiring and
        // the widget building both call getView or getConfiguration, which throw
        // IllegalStateException before init.
        initItems(context);
        initValidationHandlers(context);
        final SharedTree tree = generateContentFromModel(context);

        // select existing ones; new ones only when there are no configurations yet
        for (SpecificationTreeItem item : dataModel)
        {
            for (SpecificationTreeLeaf child : item.getAllModuleLeafItems())
            {
                // Example: with two saved configurations, a leaf whose configuration was just
                // created is cleared and leaves with saved ones are checked; with none saved,
                // every leaf is checked. setSelected also fires the view's selection event.
                child.setSelected(!child.getConfiguration().isNew() || 
                                (child.getConfiguration().isNew() && this.configurations.isEmpty()));
            }
        }

        return tree;
    }

    /**
     * Provides the selected leaves to the duplicate validation handler and initializes the tree items.
     */
    private void initItems(@NotNull final UiContext context)
    {
        duplicateValidationHandler.setAllItems(new Closure<ReadOnlyStrictCollection<CanCheckUnique>>()
        {
            @Override
            public ReadOnlyStrictCollection<CanCheckUnique> execute()
            {
                // Rebuilt on every call, so deselected leaves drop out of the duplicate check.
                final StrictList<CanCheckUnique> result = new StrictListImpl<CanCheckUnique>();
                for (final SpecificationTreeLeaf leaf : getAllItems())
                {
                    if (leaf.isSelected())
                    {
                        result.add(leaf.getView());
                    }
                }
                return result;
            }
        });

        for (final SpecificationTreeItem item : dataModel)
        {
            // Each item sets its children's parent before their init, so leaves can take their
            // space from the parent's title.
            item.init(context, this, configurations);
        }
    }

    /**
     * Assign validation listeners and handlers before UI initialization, to show validation results.
     */
    private void initValidationHandlers(@NotNull final UiContext context)
    {

        validationHandler.registerValidationListener(new ICallback<Boolean>()
        {
            @Override
            public void callback(Boolean valid)
            {
                if (valid)
                {
                    nextDisabledCallback.callback(null);
                }
                else
                {
                    nextDisabledCallback.callback(context.localization()
                            .getString("administration.doorsconnector.configuremodules.nextDisabled"));
                }
            }
        });
        validationHandler.enableValidation();
        validationHandler.addChild(selectedValidationHandler);

        // getAllItems collects leaves afresh from the data model; this loop runs after initItems,
        // so every getView call finds a view.
        for (final SpecificationTreeLeaf leaf : getAllItems())
        {
            validationHandler.addChild(leaf.getView());
            leaf.getView().registerFilledCallback(new ICallback<Boolean>()
            {
                @Override
                public void callback(Boolean filled)
                {
                    // A filled leaf makes the selection check pass at once; otherwise every leaf
                    // view is scanned, and the check fails only when none is selected.
                    if (filled)
                    {
                        selectedValidationHandler.setValid(true);
                    }
                    else
                    {
                        selectedValidationHandler.setValid(hasSelectedSpecifications());
                    }
                }

                /**
                 * Whether at least one specification is selected.
                 */
                private boolean hasSelectedSpecifications()
                {
                    for (SpecificationTreeLeaf leaf : getAllItems())
                    {
                        if (leaf.getView().isSelected())
                        {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * True only when the item is the same instance as the first data-model entry; an empty model
     * gives false, and equal but distinct objects do not count.
     */
    public boolean isHead(@NotNull SpecificationTreeItem item)
    {
        Iterator<SpecificationTreeItem> it = dataModel.iterator();
        if (it.hasNext() && it.next() == item)
        {
            return true;
        }
        return false;
    }

    /**
     * Collects configuration beans from tree nodes. These beans will be given to the next wizard page.
     */
    public void prepareConfigurationsForNextPage(@NotNull final SpecificationConfigurationsData specificationConfigutations)
    {
        // Clearing first makes repeated calls replace rather than append; each top-level item adds
        // its own configurations, and a leaf adds exactly one.
        specificationConfigutations.getConfigurations().clear();
        for (final SpecificationTreeItem item : dataModel)
        {
            specificationConfigutations.getConfigurations().addAll(item.getConfigurations());
        }
    }

    @NotNull
    private StrictList<SpecificationTreeLeaf> getAllItems()
    {
        // Flattens the leaves of every top-level item in data-model order; a top-level leaf
        // contributes itself.
        final StrictList<SpecificationTreeLeaf> result = new StrictListImpl<SpecificationTreeLeaf>();
        for (final SpecificationTreeItem item : dataModel)
        {
            result.addAll(item.getAllModuleLeafItems());
        }
        return result;
    }

    @NotNull
    private SharedTree generateContentFromModel(@NotNull final UiContext context)
    {
        final SharedTree mappingTree = context.create().tree().plain().addStyleName("cydevia-doorsconnector-projectTree");

        for (final SpecificationTreeItem item : dataModel)
        {
            final SharedTreeItem treeItem = context.create().tree().item();
            treeItem.setWidget(generateSpaceMappingTreeNodePanel(context, item));
            generateTreeSubItemsFromModel(context, item, treeItem);
            // Top-level items start expanded.
            treeItem.setOpened(true);
            mappingTree.addItem(treeItem);
        }

        return mappingTree;
    }

    @NotNull
    private SharedWidget<?> generateSpaceMappingTreeNodePanel(@NotNull UiContext context, @NotNull final SpecificationTreeItem item)
    {
        // For a leaf this loads the view from its configuration, so it depends on init having run.
        return item.getUiProxy(context);
    }

    private void generateTreeSubItemsFromModel(@NotNull UiContext context, @NotNull final SpecificationTreeItem parentItem,
            @NotNull final SharedTreeItem treeItem)
    {
        // Recursion mirrors the module-item nesting, so an item two levels down becomes a
        // grandchild tree item; items without module items end the recursion.
        for (final SpecificationTreeItem item : parentItem.getModuleItems())
        {
            final SharedTreeItem subTreeItem = context.create().tree().item();
            subTreeItem.setWidget(generateSpaceMappingTreeNodePanel(context, item));
            treeItem.setOpened(true);
            treeItem.addItem(subTreeItem);
            generateTreeSubItemsFromModel(context, item, subTreeItem);
        }
    }

    @NotNull
    public DuplicateValidationHandler getDuplicateValidationHandler()
    {
        return duplicateValidationHandler;
    }

}
