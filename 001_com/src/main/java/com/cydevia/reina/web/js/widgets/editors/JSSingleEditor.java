package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.ui.client.model.AllowedValuesClientLoader;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.LazyLoadedAllowedValues;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.IJSAllowedValuesLoader;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

/**
 * Abstract base class for editors.
 */
public abstract class JSSingleEditor<T> extends HTMLJsContainerWidget implements IJSEditor<T>
{
    /**
     * Container element's id.
     */
    protected String containerId;
    /**
     * Container element.
     */
    protected DivElement container;
    
    /**
     * Editor's model.
     */
    protected JSEditorModel<T> model;
    
    /**
     * Whether the editor is edit on demand or full edit.
     */
    protected boolean editOnDemand;

    /**
     * Container's CSS class.
     */
    protected String containerClass;
    
    private boolean active;

    /**
     * Whether the editor uses the multi-edit style.
     */
    protected boolean isMultiEdit;
    
    
    protected IJSAllowedValuesLoader allowedValuesLoader;
    
    protected boolean loadRequestSent;
    protected boolean ignoreSelectionChanged;
    
    protected boolean ignoreLoadedAllowedValues;
    
    protected String tooltip;
    
    private boolean turnOffILoadedAllowedValuesChecks;
    
    private boolean mappingSupportEnabled;
    
    protected void openChanged2()
    {
        // Opening the dropdown triggers loading the allowed values; closing marks any results
        // still in flight to be ignored.
        if (isOpened())
        {
            loadAllowedValues();
        }
        else
        {
            //Just ignore all loaded values after close, it can be just junk
            ignoreLoadedAllowedValues = true;
        }
    }
    
    public void turnOffILoadedAllowedValuesChecks()
    {
        turnOffILoadedAllowedValuesChecks = true;
    }
    
    public void loadAllowedValues(RPCRegisteredCallback parentCallback)
    {
        // Only one request is pending at a time unless the checks are turned off. Each new request
        // clears the ignore flag, so a reopen accepts its own result.
        if (allowedValuesLoader != null && (turnOffILoadedAllowedValuesChecks || !loadRequestSent))
        {
            ignoreLoadedAllowedValues = false;
            loadRequestSent = true;
            AllowedValuesClientLoader.load(allowedValuesLoader, new RPCRegisteredCallback<IAllowedValues>(parentCallback) {
                @Override
                public void callback(IAllowedValues data)
                {
                    loadRequestSent = false;
                    // Results arriving after the editor was removed from its parents are not
                    // applied, but the parent callback still runs.
                    if (JSSingleEditor.this.isRegisteredWithParents())
                    {
                        JSSingleEditor.this.allowedValuesLoaded(data);
                    }
                    executeParentCallback(data);
                }
                
                @Override
                public boolean handleError(Throwable error)
                {
                    // Clears the pending flag on failure too, so a later open can retry.
                    loadRequestSent = false;
                    return super.handleError(error);
                }
            });
        }
        else if (!loadRequestSent && isMappingSupportEnabled())
        {
            // With no loader to call, mapping support still gets a notification as if the allowed
            // values had changed.
            model.fireAllowedValuesChanged();
        }
    }
    
    public void loadAllowedValues()
    {
        loadAllowedValues(null);
    }
    
    protected boolean isOpened()
    {
        return false;
    }
    
    protected void allowedValuesLoaded(IAllowedValues data)
    {
        if (turnOffILoadedAllowedValuesChecks || !ignoreLoadedAllowedValues)
        {
            try
            {
                // The flag stays set while the new values are applied and is cleared in finally
                // even if applying throws.
                ignoreSelectionChanged = true;
                allowedValuesLoaded2(data);
                // After one successful load the loader is dropped, so later opens do not fetch
                // again unless a new lazy list sets it.
                allowedValuesLoader = null;
            }
            finally
            {
                ignoreSelectionChanged = false;
            }
        }
    }

    protected void allowedValuesLoaded2(IAllowedValues data)
    {
        model.setAllowedValues(data);
    }
    
    /**
     * Adds a "loading" item and remembers the loader if the allowed values are lazy loaded.
     * 
     * @return true if the allowed values are lazy loaded
     */
    protected boolean handleAllowedValuesLoader(IAllowedValues allowedValues, List converted)
    {
        if (allowedValues != null && allowedValues.isLazyLoaded())
        {
            converted.add(new JComboBox.ComboBoxItem(Localization.getString("definition.loading"), null, null, null, null, null));
            LazyLoadedAllowedValues lazy = (LazyLoadedAllowedValues) allowedValues;
            allowedValuesLoader = lazy.getLoader();
            return true;
        }
        return false;
    }

    /**
     * Returns whether the editor is edit on demand or full edit.
     * @return <code>true</code> if the editor is edit on demand
     */
    @Override
    public final boolean isEditOnDemand()
    {
        return editOnDemand;
    }

    /**
     * @see com.cydevia.reina.web.js.widgets.editors.IJSEditor#setEditOnDemand(boolean)
     */
    @Override
    public final void setEditOnDemand(boolean newValue)
    {
        this.editOnDemand = newValue;
        if(editOnDemand)
        {
            initializeEditOnDemand();
        }
        else
        {
            initializeFullEdit();
        }
    }

    /**
     * Initializes the editor to "edit on demand".
     */
    protected void initializeEditOnDemand()
    {
        deactivate();
    }

    /**
     * Initializes the editor to "full edit".
     */
    protected void initializeFullEdit()
    {
        if(model.isReadOnly())
        {
            deactivate();
        }
        else
        {
            activate();
        }
    }

    /**
     * Tries to activate the editor. If the editor is neither readonly nor active, 
     * this call makes the editor activated and ready for input.
     * <p>
     * Marked as "final" - subclasses must override {@link #activate()} instead.
     * </p>
     */
    public final void tryActivate()
    {
        if(!model.isReadOnly() && !active)
        {
            activate();
        }
    }

    /**
     * Sets the editor in active state.
     */
    protected void activate()
    {
        this.active = true;
    }

    /**
     * Sets the editor in inactive state.
     */
    protected void deactivate()
    {
        this.active = false;

    }

    /**
     * Tries to deactivate the editor. The editor is deactivated only if
     * {@link #canBeDeactivated()} allows it.
     * <p>
     * Marked as "final" - subclasses must override {@link #deactivate()} instead.
     * </p>
     */
    public final void tryDeactivate()
    {
        if(canBeDeactivated())
        {
            deactivate();
        }
    }
    
    @Override
    public void focus()
    {
        
    }
    
    /**
     * Tries to deactivate the editor in some later point.
     */
    protected final void tryDeactivateLater()
    {
        // Zero timeout defers deactivation until the current event has been handled.
        JSContext.setJSTimeout(new IJSCallback(){
            /** {@inheritDoc} */
            public void callBack()
            {
                tryDeactivate();
            }}, 0);
    }
    
    protected boolean canBeDeactivated()
    {
        //only an unmodified edit on demand editor can be deactivated, and a required one only when it has data
        if (!model.isModified() && editOnDemand && (!model.isRequired() || model.getData() != null))
        {
            return true;
        }
        return false;
    }


    /**
     * @see com.cydevia.reina.web.js.widgets.editors.IJSEditor#getModel()
     */
    @Override
    public final JSEditorModel<T> getModel()
    {
        return model;
    }
    
    protected void addModelListener()
    {
        model.addListener(new JSEditorModel.DefaultListener()
        {
            @Override
            public void dataChanged()
            {
                JSSingleEditor.this.dataChanged2();
            }
            
            @Override
            public void readOnlyChanged()
            {
                JSSingleEditor.this.readOnlyChanged2();
            }
            
            @Override
            public void allowedValuesChanged()
            {
                JSSingleEditor.this.allowedValuesChanged2();
            }

            @Override
            public void requiredChanged()
            {
                JSSingleEditor.this.requiredChanged2();
            }
            
            @Override
            public void oldDataChanged()
            {
                JSSingleEditor.this.oldDataChanged2();
            }
            
        });
    }

    /**
     * Called when the required flag of the model has changed.
     */
    protected void requiredChanged2()
    {
        //expected to be overridden in subclasses
    }
    
    /**
     * Called when the old data of the model has changed.
     */
    protected void oldDataChanged2()
    {
        checkIfModifiedLater();
    }

    /**
     * Called when the data of the model has changed.
     */
    protected void dataChanged2()
    {
        checkIfModifiedLater();
    }

    /**
     * Activates the editor later if the model is modified, otherwise tries to deactivate it.
     */
    protected void checkIfModifiedLater()
    {
        // Deferred with a zero timeout so the check runs after the current event finishes. It is
        // skipped if the editor was removed in the meantime.
        JSContext.setJSTimeout(new IJSCallback()
        {
            @Override
            public void callBack()
            {
                if (!isRegisteredWithParents())
                {
                    return;
                }
                if (model.isModified())
                {
                    tryActivate();
                }
                else
                {
                    tryDeactivate();
                }
            }
        }, 0);
    }

    /**
     * Called when the allowed values have just changed. 
     */
    protected abstract void allowedValuesChanged2();
    
    @Override
    public abstract JSEditorModel<T> createModel(T data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required);

    @Override
    public final Element getJDOM()
    {
        if (container == null)
        {
            container = (DivElement) Document.get().getElementById(containerId);
        }
        return container;
    }
    
    protected DivElement getContainer()
    {
        return (DivElement) getJDOM();
    }

    /**
     * Called when the readonly flag has just changed.
     */
    protected final void readOnlyChanged2()
    {
        if(model.isReadOnly())
        {
            deactivate();
        }
        else
        {
            activate();
        }
    }
    
    protected void renderContainerStart(IHTMLJsBuilder builder)
    {
        // Cleared so getJDOM looks the element up again by the new id.
        container = null;
        // The tooltip is escaped for use inside the title attribute.
        containerId = builder.appendElementStart("div", containerClass==null?null:containerClass.toString(), null, (tooltip!=null?"title=\""+builder.escapeForAttribute(tooltip)+"\"":null), true, null); 
    }
    
    protected void renderContainerEnd(IHTMLJsBuilder builder)
    {
        builder.appendHTML("</div>");
    }
    
    /**
     * Return true if editor is active.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * {@inheritDoc}
     */
    @Override 
    public void setMultiEditStyle()
    {
        isMultiEdit = true;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setTabIndex(int tabIndex)
    {
        // NOP
    }
    
    /**
     * Sets tooltip that will be attached after render.
     * 
     * @param tooltip
     */
    public void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }
    
    @Override
    public void enableMappingSupport()
    {
        mappingSupportEnabled = true;
    }
    
    public boolean isMappingSupportEnabled()
    {
        return mappingSupportEnabled;
    }
}
