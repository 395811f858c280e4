/*
 * Base for previews that stores a parameters-changed callback, an instances-updated callback and a
 * table iterator, and supplies defaults for the rest of IPreview. Subclasses implement display,
 * getDisplayedUris and create, and call the fire methods to notify listeners. Each fire method
 * does nothing while its callback is unset. selectNext and selectPrevious move through the table
 * through the iterator when one is set.
 */
package com.cydevia.portal.js.viewers.forms;

import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;

import java.util.Map;
import java.util.Set;

public abstract class AbstractPreview extends HTMLJsContainerWidget implements IPreview {

    @Override
    public abstract void display(Set<String> uris);

    @Override
    public abstract Set<String> getDisplayedUris();

    @Override
    public abstract void create(Map<String, Object> parameters);

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        parametersCallback = callback;
    }

    protected void fireParamsChanged() {
        if (parametersCallback != null) {
            parametersCallback.callBack();
        }
    }

    @Override
    public void setInstancesUpdatedCallback(IPreview.InstancesUpdatedCallback callback) {
        this.updatedCallback = callback;
    }

    /**
     * Passes the uris straight to the callback; fireInstancesDeleted calls the delete method on
     * that same callback object.
     */
    protected void fireInstancesUpdated(Set<String> uris) {
        if (updatedCallback != null) {
            updatedCallback.instancesUpdated(uris);
        }
    }

    protected void fireInstancesDeleted(Set<String> uris) {
        if (updatedCallback != null) {
            updatedCallback.instancesDeleted(uris);
        }
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // No extended parameters by default, and the setter below ignores its input.
        return null;
    }

    @Override
    public void setExtednedParameters(PortalSiteContext siteContext, Map<String, IExtendedParameter> parameters) {
        // default implementation is nothing
    }

    @Override
    public void setTableIterator(ITableIterator iterator) {
        tableIterator = iterator;
    }

    @Override
    public ITableIterator getTableIterator() {
        return tableIterator;
    }

    public void selectNext() {
        if (tableIterator != null) {
            tableIterator.selectNext();
        }
    }

    public void selectPrevious() {
        if (tableIterator != null) {
            tableIterator.selectPrevious();
        }
    }

    /**
     * The selection modifier is ignored by default.
     */
    @Override
    public void setTableSelectionModifier(ITableAndQP.ITableSelectionModifier tableSelectionProvider) {

    }

    /**
     * Defaults report no unsaved changes and allow both discarding and re-rendering.
     */
    @Override
    public boolean checkDiscardChanges() {
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return false;
    }

    @Override
    public boolean canReRender() {
        return true;
    }

    @Override
    public void layoutChanged() {
        // do nothing
    }

    private IJSCallback parametersCallback;
    private IPreview.InstancesUpdatedCallback updatedCallback;

    protected ITableIterator tableIterator;

}
