// Stand-in for the host synchronizer's action that moves an item to the trash.
package com.cydevia.synchronizer.proxy.cydevia;

import com.cydevia.synchronizer.IAction;

public interface IMoveToTrashAction extends IAction {
}
