/*
 * Serializable data carrier with public fields: server-prepared required field ids in insertion
 * order, read-only field ids, a source layout and a status filtering object.
 */
package com.cydevia.alm.portal.web.shared.layouts;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class PDIPlaceHolder implements IsSerializable {

    public LinkedHashSet<String> requiredFieldsPreparedOnServer;
    public ArrayList<String> readOnlyFields;
    public SourceLayout layout;
    public SourceFiltering statusFiltering;

}
