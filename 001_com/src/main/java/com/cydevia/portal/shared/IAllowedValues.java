/*
 * Declares a GWT-serializable source of allowed UI values and whether they are lazily loaded.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.IJSUIValue;

import java.util.List;

public interface IAllowedValues extends IsSerializable {
    List<IJSUIValue> get();

    boolean isLazyLoaded();
}
