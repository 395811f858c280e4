/*
 * Lets code run a panel's search without depending on its concrete type.
 */
package com.cydevia.portal.js.viewers.querypanel;

public interface SearchPanel {

    void fireSearchCallback();

}
