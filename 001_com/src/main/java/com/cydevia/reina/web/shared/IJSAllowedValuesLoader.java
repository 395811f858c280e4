package com.cydevia.reina.web.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.IAllowedValues;

/**
 * This interface loads information about allowed values into repeaters and similar objects. And serializable.
 *
 */
public interface IJSAllowedValuesLoader extends IsSerializable {

    /**
     * returns information about allowed values.
     * @return IAllowedValues any cached values
     */
    public IAllowedValues getCached();

    /**
     * Stores allowed values so getCached can return them later.
     */
    public void setCached(IAllowedValues allowedValues);

}
