/*
 * Represents one selectable module in the specification tree. init creates its view and resolves
 * its configuration. A saved configuration whose specification id equals the leaf id is reused;
 * otherwise a new one is built, marked new and for import, with its space taken from the parent
 * item. The view holds the selection state, so isSelected, setSelected and getUiProxy work only
 * after init, and init recreates the transient view and configuration.
 */
package com.cydevia.alm.shared.doors;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.reqif.CydeviaConfigurationData;
import com.cydevia.alm.shared.reqif.ReqIfConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpecificationTreeLeaf extends SpecificationTreeItem
{
    private static final long serialVersionUID = 1L;
    /**
     * Space returned for a leaf that has no parent.
     */
    public static final String EMPTY_SPACE = "";
    public static final String EMPTY_TYPE = "";
    
    /**
     * Shared with the other leaves of the same conversion and used only to match the parent title
     * to a space path.
     */
    private ImmutableStrictList<SharedModelEntityItem<SpaceReference>> spaces;
    
    @Nullable
    private transient SpecificationConfigurationData configuration;
    @Nullable
    private transient ICallback<Boolean> filledCallback;
    @Nullable
    private transient SpecificationTreeLeafView view;
    
    public SpecificationTreeLeaf()
    {
    }

    public SpecificationTreeLeaf(@NotNull String id, @NotNull String title, boolean checked, @NotNull ImmutableStrictList<SharedModelEntityItem<SpaceReference>> spaces)
    {
        super(id, title, checked);
        this.spaces = spaces;
    }

    @Override
    @NotNull
    public Collection<String> getSpecificationIds()
    {
        return Arrays.asList(getId());
    }

    @Override
    @NotNull
    public Collection<SpecificationConfigurationData> getConfigurations()
    {
        // A single-element list; before init that element is null.
        return Arrays.asList(this.configuration);
    }
    
    @Override
    public void init(UiContext context, SpecificationTreeContainer container, StrictCollection<SpecificationConfigurationData> configurations)
    {
        super.init(context, container, configurations);
        // super.init stores the container first. This leaf's own parent was already set by its
        // parent's init, which getSpace relies on.
        this.view = new SpecificationTreeLeafView(context, this, filledCallback, spaces);
        getView().enableValidation();
        // The configuration is resolved after the view exists; getUiProxy later loads the view
        // from it.
        populateConfiguration(configurations);
    }
    
    @Override
    @NotNull
    public Collection<SpecificationTreeLeaf> getAllModuleLeafItems()
    {
        return Arrays.asList(this);
    }

    @Override
    @NotNull
    public Collection<SpecificationTreeItem> getAllModuleItems()
    {
        // Unlike getAllModuleLeafItems, this returns a modifiable list.
        List<SpecificationTreeItem> items = new ArrayList<SpecificationTreeItem>();
        items.add(this);
        return items;
    }

    @Override
    public boolean isSelected()
    {
        return getView().isSelected();
    }

    @Override
    public void setSelected(boolean checked)
    {
        getView().setSelected(checked);
        // The state is stored and then fired, so the change is announced as well as recorded.
        getView().fireSelected();
    }

    @Override
    public boolean isPartiallySelectd()
    {
        // A leaf has no children, so it is never partially selected, and the setter and update
        // below do nothing.
        return false;
    }

    @Override
    public void setPartiallySelectd(boolean partiallySelectd)
    {
        // nothing
    }

    @Override
    public void updatePartiallySelected()
    {
        // nothing
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context)
    {
        // Loads the view from the configuration's data before building the widget;
        // getConfiguration throws if init has not run.
        getView().initializeByConfiguration(getConfiguration().getCydeviaConfiguration());
        return getView().widget(context);
    }
    
    /**
     * The view is created in init; throws if it has not been created yet.
     */
    @NotNull
    public SpecificationTreeLeafView getView()
    {
        if (this.view != null)
        {
            return this.view;
        }
        else
        {
            throw new IllegalStateException("getUiProxy has to be called first to initilaize view.");
        }
    }

    /**
     * Lets callers test for the view without getView's exception.
     */
    public boolean isViewDefine()
    {
        if (view != null)
        {
            return true;
        }
        return false;
    }

    private void populateConfiguration(@NotNull StrictCollection<SpecificationConfigurationData> configurations)
    {
        for (SpecificationConfigurationData configuration : configurations)
        {
            // The first configuration whose specification id equals this leaf's id wins. Example:
            // a leaf with id M2 and saved ids M1 and M2 reuses the second; with no match a new one
            // is created.
            if (this.getId().equals(configuration.getReqIfConfiguration().getSpecificationId()))
            {
                initializeExistingConfiguration(configuration);
                return;
            }
        }

        initializeNewConfiguration();
    }
    
    private void initializeExistingConfiguration(@NotNull final SpecificationConfigurationData configurationExisting)
    {
        this.configuration = configurationExisting;
    }

    private void initializeNewConfiguration()
    {
        // The specification id is the leaf id, which is the key populateConfiguration matches on.
        final ReqIfConfigurationData reqIfData = new ReqIfConfigurationData("Doors", "Doors", getId());
        // The title is passed three times: twice to the configuration data and once as the
        // specification configuration's own title.
        this.configuration = new SpecificationConfigurationData(
                new CydeviaConfigurationData(getSpace(), getTitle(), getTitle(), null, false), reqIfData, getTitle());
        // Marked new; the container selects new leaves only when no saved configurations exist.
        this.configuration.setNew(true);
        ObjectUtils.notNull(this.configuration).setForImport(true);
    }

    @NotNull
    private String getSpace()
    {
        // Matches the parent title to a space path ignoring case and returns the space's own
        // spelling. Example: parent title REQS with space path reqs gives reqs, no match gives
        // REQS, and no parent gives EMPTY_SPACE.
        if (getParent() != null)
        {
            for (SharedModelEntityItem<SpaceReference> space : spaces)
            {
                if (getParent().getTitle().equalsIgnoreCase(space.getReference().spacePath()))
                {
                    return space.getReference().spacePath();
                }
            }
            return getParent().getTitle();
        }
        return EMPTY_SPACE;
    }

    @NotNull
    public SpecificationConfigurationData getConfiguration()
    {
        // Like getView, usable only after init has resolved the configuration.
        if (this.configuration != null)
        {
            return this.configuration;
        }
        else
        {
            throw new IllegalStateException("init method has to be called first to initilaize configuration.");
        }
    }
}
