/*
 * Serializable request giving a scope, a second project and location, one query and one revision
 * string per side, and a switchDocuments flag.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.navigation.IScope;

public class JSModuleHomeCompareModuleRequestData implements IsSerializable {

    public IScope scope;
    
    public String projectId2;
    public String moduleLocation2;
    
    public String query1;
    public String query2;
    
    public String revision1;
    public String revision2;
    
    public boolean switchDocuments;
    
}
