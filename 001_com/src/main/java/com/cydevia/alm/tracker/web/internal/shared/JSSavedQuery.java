/*
 * Saved query record that holds a scope, a name, the query text and a default flag, and is
 * serializable for GWT RPC. myClone copies the inherited list-item values and then each of the
 * four fields by hand.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSListItem;

public class JSSavedQuery extends JSListItem implements IsSerializable
{
    /**
     * Scope codes meant for the int scope field; the field itself accepts any int.
     */
    public static final int SCOPE_GLOBAL = 1;
    public static final int SCOPE_PROJECT = 2;
    public static final int SCOPE_USER = 3;

    public int scope;
    public String name;
    public String query;
    public boolean isDefault;

    public JSSavedQuery()
    {
    }

    public JSSavedQuery(int scope, String name, String query)
    {
        // The shorter constructor makes the query non-default.
        this(scope, name, query, false);
    }

    public JSSavedQuery(int scope, String name, String query, boolean isDefault)
    {
        this.scope = scope;
        this.name = name;
        this.query = query;
        this.isDefault = isDefault;
    }

    @Override
    public Object myClone()
    {
        JSSavedQuery result = new JSSavedQuery();
        super.copyValuesTo(result);

        result.name = name;
        result.scope = scope;
        result.query = query;
        result.isDefault = isDefault;

        return result;
    }

    @Override
    public boolean isModified()
    {
        return false;
    }
}
