/*
 * Base type for the nodes of the specification tree, holding id, title, initial select state,
 * child module items and a parent link. It is a GWT RPC type, so it keeps a no-argument
 * constructor and marks the UI container link transient. The constructors never set the parent;
 * init does, walking the children top-down. Subclasses supply the selection state, partial
 * selection, the flattened leaves and items, and the configurations they contribute.
 */
package com.cydevia.alm.shared.doors;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SpecificationTreeItem implements IsSerializable, HasUiProxy
{
    private static final long serialVersionUID = 1L;
    /**
     * Prefix for checkbox debug ids, built from the leaf class name even though it lives in this
     * base class.
     */
    public static final String CHECKBOX_DEBUG_ID = SpecificationTreeLeaf.class.getName() + ".checkbox.";
    public static final Integer WIDGET_WIDTH_SMALL = 110;
    /**
     * Twice the small width plus 10, so 230.
     */
    public static final Integer WIDGET_WIDTH = WIDGET_WIDTH_SMALL * 2 + 10;
    private String id;
    private String title;
    /**
     * Stays true when the no-argument constructor is used.
     */
    private boolean initSelectState = true;
    @Nullable
    private SpecificationTreeItem parent;
    @NotNull
    private StrictList<SpecificationTreeItem> moduleItems = new StrictListImpl<SpecificationTreeItem>();
    
    @Nullable
    private transient SpecificationTreeContainer container;
  
    /**
     * GWT serialization needs this no-argument constructor.
     */
    public SpecificationTreeItem()
    {
    }

    public SpecificationTreeItem(@NotNull String id, @NotNull String title, @NotNull StrictList<SpecificationTreeItem> moduleItems, boolean initSelectState)
    {
        this.id = id;
        this.title = title;
        this.moduleItems = moduleItems;
        this.initSelectState = initSelectState;
    }
    
    public SpecificationTreeItem(@NotNull String id, @NotNull String title, boolean initSelectState)
    {
        this.id = id;
        this.title = title;
        this.initSelectState = initSelectState;
    }
    
    public void init(UiContext context, SpecificationTreeContainer container, StrictCollection<SpecificationConfigurationData> configurations)
    {
        for (SpecificationTreeItem moduleItem : moduleItems)
        {
            // The parent is set before the child's init so that a leaf can read its parent's title
            // while it creates a new configuration.
            moduleItem.setParent(this);
            moduleItem.init(context, container, configurations);
        }
        // Assigned only after the whole subtree has been initialized.
        this.container = container;
    }
    
    @NotNull
    public abstract Collection<String> getSpecificationIds();
    
    @NotNull
    public abstract Collection<SpecificationConfigurationData> getConfigurations();

    @NotNull
    public abstract Collection<SpecificationTreeLeaf> getAllModuleLeafItems();

    @NotNull
    public abstract Collection<SpecificationTreeItem> getAllModuleItems();

    public abstract boolean isSelected();

    public abstract void setSelected(boolean checked);

    public abstract boolean isPartiallySelectd();

    public abstract void setPartiallySelectd(boolean partiallySelectd);

    public abstract void updatePartiallySelected();
    
    /**
     * Returns a fresh empty horizontal panel with the strut style on each call.
     */
    public SharedWidget getStrut(@NotNull UiContext context)
    {
        return context.create().composite().horizontalPanel().addStyleName("cydevia-doorsconnector-strut");
    }
    
    public boolean isRoot()
    {
        // Before init every item reports true, since parents are assigned only there.
        if (parent == null)
        {
            return true;
        }
        return false;
    }
    
    @NotNull
    public String getId()
    {
        return id;
    }

    public void setId(@NotNull String id)
    {
        this.id = id;
    }

    @NotNull
    public String getTitle()
    {
        return title;
    }

    public void setTitle(@NotNull String title)
    {
        this.title = title;
    }

    public boolean isInitSelectState()
    {
        return initSelectState;
    }

    public void setInitSelectState(boolean initSelectState)
    {
        this.initSelectState = initSelectState;
    }

    public SpecificationTreeItem getParent()
    {
        return parent;
    }

    public void setParent(@NotNull SpecificationTreeItem parent)
    {
        this.parent = parent;
    }

    @NotNull
    public StrictList<SpecificationTreeItem> getModuleItems()
    {
        return moduleItems;
    }

    public void setModuleItems(@NotNull StrictList<SpecificationTreeItem> moduleItems)
    {
        this.moduleItems = moduleItems;
    }

    @Nullable
    public SpecificationTreeContainer getContainer()
    {
        return container;
    }


    public void setContainer(@NotNull SpecificationTreeContainer container)
    {
        this.container = container;
    }
}
