/*
 * Contract for a preview widget that shows items identified by URI and takes part in portal
 * navigation through extended parameters. display takes the set of item URIs to show, and
 * getDisplayedUris reports the set currently shown. Updates and deletions of instances are
 * reported through an InstancesUpdatedCallback. The preview can be tied to a table iterator and a
 * table selection modifier, accepts form extension widgets, and reports whether it is in edit mode
 * and can be rendered again.
 */
package com.cydevia.portal.js.viewers.forms;

import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;

import java.util.Map;
import java.util.Set;

public interface IPreview extends IHTMLJsWidget, INavigationAwareWidget {

    public abstract void display(Set<String> itemUris);
    
    public abstract Set<String> getDisplayedUris();

    public abstract void create(Map<String, Object> instanceInfo);

    @Override
    public abstract void setParametersChangedCallback(IJSCallback eventCallback);

    public abstract void setInstancesUpdatedCallback(InstancesUpdatedCallback callback);

    @Override
    public abstract Map<String, IExtendedParameter> getExtendedParameters();

    @Override
    public abstract void setExtednedParameters(PortalSiteContext siteContext, Map<String, IExtendedParameter> parameters);

    public abstract void setTableIterator(ITableIterator tableIterator);
    
    public abstract ITableIterator getTableIterator();

    public abstract void setTableSelectionModifier(ITableAndQP.ITableSelectionModifier selectionModifier);
    
    public abstract boolean isEditMode();

    boolean canReRender();

    void layoutChanged();
    
    void registerExtension(FormExtensionWidget extension);

    /**
     * Receives sets of instance URIs, one call for updated instances and another for deleted ones.
     */
    public abstract interface InstancesUpdatedCallback {

        void instancesUpdated(Set<String> updatedIuris);

        void instancesDeleted(Set<String> deletedIuris);
    }

}
