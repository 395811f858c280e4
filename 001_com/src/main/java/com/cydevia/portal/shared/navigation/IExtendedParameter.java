/*
 * Contract for a value written to a string by serialize and rebuilt from one by
 * inititFromSerialized.
 */
package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface IExtendedParameter extends IsSerializable {

    public String serialize();

    public void inititFromSerialized(String str);

}
