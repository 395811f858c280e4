// Stand-in for the host synchronizer's action that sets a field of an item.
package com.cydevia.synchronizer.proxy.cydevia;

import com.cydevia.synchronizer.IAction;

public interface ISetAttributeAction extends IAction {

    /** The id of the field set. */
    String getId();

    /** The value the field is set to. */
    String getValue();
}
