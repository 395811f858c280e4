package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.List;

/**
 * data for dialog to create work item.
 */
public class CreateWorkItemData  implements IsSerializable{
    
    /** The scope. */
    public IScope scope;
    
    /** The work item types. */
    public List<JSEnumOption> workItemTypes;
    
    /** Whether a work item can be created. */
    public boolean canCreate;

}
