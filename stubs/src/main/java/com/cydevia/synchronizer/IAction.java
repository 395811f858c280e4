// Stand-in for the host synchronizer's action the synchronizer runs on an item (e.g. on items deleted at the other side).
package com.cydevia.synchronizer;

public interface IAction {
}
