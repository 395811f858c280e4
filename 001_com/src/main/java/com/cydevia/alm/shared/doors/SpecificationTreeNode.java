/*
 * Serves as a heading node of the module-configuration tree: it aggregates its child items and
 * shows their combined selection in a checkbox that can also be marked partially selected. The
 * aggregate queries recurse through getModuleItems, and getConfigurations descends only into
 * children whose isSelected is true. Selected and partially-selected state live in the transient
 * View that getUiProxy creates, and every state method throws IllegalStateException until that
 * call has run. A click pushes the checkbox value down to all children through setSelected, then
 * clears this node's partial flag and asks each ancestor in turn to recompute through
 * updatePartiallySelected.
 */
package com.cydevia.alm.shared.doors;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link SpecificationTreeNode} is specification heading in configure modules dialog view.
 *
 */
public class SpecificationTreeNode extends SpecificationTreeItem {

    private static final long serialVersionUID = 1L;

    public static final String SPACE_DEBUG_ID = SpecificationTreeNode.class.getName() + ".space.";

    /**
     * Transient, so it is left out of serialization; after deserialization getUiProxy must run
     * again before any selection method is used.
     */
    @Nullable
    private transient View view;

    public SpecificationTreeNode() {
        super();
    }

    public SpecificationTreeNode(@NotNull final String id, @NotNull final String title,
            @NotNull final StrictList<SpecificationTreeItem> moduleItems, final boolean checked) {
        super(id, title, moduleItems, checked);
    }

    public SpecificationTreeNode(@NotNull final String id, @NotNull final String title, final boolean checked) {
        super(id, title, checked);
    }

    @Override
    @NotNull
    public Collection<String> getSpecificationIds() {
        // Every child contributes whether selected or not, and duplicate ids are kept because the
        // result is a plain ArrayList.
        final Collection<String> ids = new ArrayList<String>();
        for (final SpecificationTreeItem moduleItem : getModuleItems()) {
            ids.addAll(moduleItem.getSpecificationIds());
        }
        return ids;
    }

    @Override
    @NotNull
    public Collection<SpecificationConfigurationData> getConfigurations() {
        final Collection<SpecificationConfigurationData> configurations = new ArrayList<SpecificationConfigurationData>();
        for (final SpecificationTreeItem moduleItem : getModuleItems()) {
            // An unselected child's whole subtree is skipped. A partially selected child node
            // still passes, because changeParentPartiallySelected sets its checkbox to true, and
            // that child then filters its own children.
            if (moduleItem.isSelected()) {
                configurations.addAll(moduleItem.getConfigurations());
            }
        }
        return configurations;
    }

    @Override
    @NotNull
    public Collection<SpecificationTreeLeaf> getAllModuleLeafItems() {

        final Collection<SpecificationTreeLeaf> leafs = new ArrayList<SpecificationTreeLeaf>();
        for (final SpecificationTreeItem moduleItem : getModuleItems()) {
            leafs.addAll(moduleItem.getAllModuleLeafItems());
        }
        return leafs;
    }

    @Override
    @NotNull
    public Collection<SpecificationTreeItem> getAllModuleItems() {
        final Collection<SpecificationTreeItem> items = new ArrayList<SpecificationTreeItem>();
        for (final SpecificationTreeItem moduleItem : getModuleItems()) {
            items.addAll(moduleItem.getAllModuleItems());
        }
        // The node is appended after all its descendants, so a heading with two leaves yields
        // leaf, leaf, heading.
        items.add(this);
        return items;
    }

    @Override
    public boolean isSelected() {
        // Reads the checkbox value of the current View, so getUiProxy must have been called first.
        return getView().selected.getValue();
    }

    @Override
    public void setSelected(final boolean selected) {
        this.getView().selected.setValue(selected);
        // Each child's partial flag is cleared before it is selected, so the whole subtree ends up
        // uniformly checked or unchecked. This node's own partial flag is left as it is; the click
        // handler clears it afterwards.
        for (final SpecificationTreeItem moduleItem : getModuleItems()) {
            moduleItem.setPartiallySelectd(false);
            moduleItem.setSelected(selected);
        }
    }

    @Override
    public void setPartiallySelectd(final boolean isPartiallySelectd) {
        this.getView().changePartiallySelectd(isPartiallySelectd);
    }

    @Override
    public boolean isPartiallySelectd() {
        return this.getView().isPartiallySelectd();
    }

    @Override
    public void updatePartiallySelected() {
        // A node without children keeps its current state and does not notify its parent.
        if (getModuleItems().size() < 1) {
            return;
        }

        final Iterator<SpecificationTreeItem> iterator = getModuleItems().iterator();
        // The first child is the reference value; if it is already partially selected, this node
        // is partial as well.
        final SpecificationTreeItem firstItem = iterator.next();
        if (firstItem.isPartiallySelectd()) {
            changeParentPartiallySelected(true, true);
            return;
        }

        while (iterator.hasNext()) {
            final SpecificationTreeItem otherItem = iterator.next();
            // Any later child that is partial or differs from the first makes this node partial
            // with its checkbox set to true. For example, children checked and unchecked give true
            // XOR false, which is true, so the node is partial.
            if (otherItem.isPartiallySelectd() || isItemSelectDiferent(firstItem, otherItem)) {
                changeParentPartiallySelected(true, true);
                return;
            }
        }
        // Reached only when every child agrees, so the node copies the first child's value: with
        // all children unchecked, the node is unchecked and not partial.
        changeParentPartiallySelected(false, firstItem.isSelected());
    }

    /**
     * Stores the state on this node's View and then recomputes the parent, so one change
     * propagates step by step up to the root.
     */
    private void changeParentPartiallySelected(final boolean partiallySelected, final boolean selected) {
        getView().selected.setValue(selected);
        getView().changePartiallySelectd(partiallySelected);
        if (getParent() != null) {
            getParent().updatePartiallySelected();
        }
    }

    private boolean isItemSelectDiferent(final SpecificationTreeItem item1, final SpecificationTreeItem item2) {
        return item1.isSelected() ^ item2.isSelected();
    }

    @NotNull
    private View getView() {
        if (view != null) {
            return view;
        }
        throw new IllegalStateException("getUiProxy has to be called first to initilaize view.");
    }

    /**
     * False for a node that has no container; otherwise the container decides.
     */
    public boolean isHead() {
        final SpecificationTreeContainer container = getContainer();
        if (container != null) {
            return container.isHead(this);
        }
        return false;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // Each call replaces the View, so the state methods act on the newest checkbox, and a
        // widget returned by an earlier call no longer reflects or drives the node's state.
        view = new View(context);
        return getView().widget(context);
    }

    private class View {

        @NotNull
        private SharedCheckbox selected;
        private boolean isPartiallySelectd;

        public View(@NotNull final UiContext context) {

            // The checkbox starts checked and carries the no-partially-selected style, matching
            // the View's initial partial flag of false. Whether it is enabled comes from
            // isInitSelectState.
            selected = context.create().button().checkbox() //
                    .setLabel(getTitle()) //
                    .addStyleName("no-partially-selected") //
                    .addStyleName("cydevia-doorsconnector-tree-checkbox") //
                    .setValue(true) //
                    .setEnabled(isInitSelectState()) //
                    .ensureDebugId(CHECKBOX_DEBUG_ID + getId());

        }

        public boolean isPartiallySelectd() {
            return isPartiallySelectd;
        }

        public void changePartiallySelectd(final boolean isPartiallySelectd) {
            this.isPartiallySelectd = isPartiallySelectd;
            // Both style names are removed before one is added back, so the checkbox carries
            // exactly one of them whatever its previous state was.
            if (isPartiallySelectd) {
                selected.removeStyleName("partially-selected");
                selected.removeStyleName("no-partially-selected");
                selected.addStyleName("partially-selected");
            } else {
                selected.removeStyleName("partially-selected");
                selected.removeStyleName("no-partially-selected");
                selected.addStyleName("no-partially-selected");
            }
        }

        @NotNull
        public SharedWidget<?> widget(@NotNull UiContext context) {
            final SharedPanel panel = context.create().composite().horizontalPanel().add(selected);
            // A click handler is added each time widget is called on this View.
            activateHandlers();
            // Only the heading that its container reports as head gets the strut and the two
            // column captions at WIDGET_WIDTH.
            if (isHead()) {
                panel.add(getStrut(context)) //
                        .add(context.create().simple().label(context.localization().getString("administration.doorsconnector.configuremodules.scope"))
                                .setWidth(WIDGET_WIDTH)
                                .addStyleName("cydevia-doorsconnector-call")) //
                        .add(context.create().simple().label(context.localization().getString("administration.doorsconnector.configuremodules.document"))
                                .setWidth(WIDGET_WIDTH)
                                .addStyleName("cydevia-doorsconnector-call"));
            }

            return panel;
        }

        private void activateHandlers() {
            selected.addClickHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable final SharedEvent event) {
                    // Reads the checkbox's current value and applies it to this node and its whole
                    // subtree.
                    final boolean selected = getView().selected.getValue();
                    setSelected(selected);
                    // Needed because setSelected leaves this node's own partial flag unchanged.
                    getView().changePartiallySelectd(false);
                    if (getParent() != null) {
                        getParent().updatePartiallySelected();
                    }
                }
            });
        }

    }

}
