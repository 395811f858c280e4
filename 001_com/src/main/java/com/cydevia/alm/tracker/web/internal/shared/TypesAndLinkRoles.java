/*
 * Carries document types, work item types, spaces and link-role options over GWT RPC; link roles
 * are grouped under string keys, and the LinkedHashMap keeps the order in which they were
 * inserted.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TypesAndLinkRoles implements IsSerializable {

    public ArrayList<JSEnumOption> documentTypes;

    public ArrayList<JSEnumOption> wiTypes;

    public LinkedHashMap<String, ArrayList<JSLinkRoleOpt>> linkRoles;

    public ArrayList<SharedModelEntityItem<SpaceReference>> spaces;
    
}
