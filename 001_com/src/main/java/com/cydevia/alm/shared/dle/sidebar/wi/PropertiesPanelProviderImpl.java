/*
 * Connects field selection to the work item rich text editor sidebar panel, which it reaches
 * through the model's mediator. It casts that mediator to ModuleHomeMediatorProxyNew, so another
 * mediator type causes a ClassCastException.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.portal.js.editors.richtext.sidebar.WorkItemRTEditorSideBarPanel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesPanelProviderImpl implements PropertiesPanelProvider {

    private DleModel dleModel;

    public PropertiesPanelProviderImpl(DleModel dleModel) {
        this.dleModel = dleModel;
    }

    @Override
    public void fieldsChanged(@Nullable List<VisibleFieldListBoxItem> fields) {
        // Only the ids of the items go to the panel, in list order.
        List<String> result = new ArrayList<String>();
        for(VisibleFieldListBoxItem visibleFieldListBoxItem : fields) {
            result.add(visibleFieldListBoxItem.getId());
        }
        getPropertiesPanel().setFields(result);
    }

    @Override
    @Nullable
    public List<String> getWIModelFields() {    
        return getPropertiesPanel().getFields();
    }

    @NotNull
    private WorkItemRTEditorSideBarPanel getPropertiesPanel() {
        return getMediator().getPropertiesPanel();
    }

    @NotNull
    private ModuleHomeMediatorProxyNew getMediator() {
        return (ModuleHomeMediatorProxyNew) dleModel.getMediator();
    }

}
