// Stand-in for the host synchronizer's factory of the actions run on items.
package com.cydevia.synchronizer.proxy.cydevia;

public interface IActionFactory {

    IMoveToTrashAction createMoveToTrashAction();

    ISetAttributeAction createSetAttributeAction(String id, String value);
}
