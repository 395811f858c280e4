/*
 * Receives a PageChangedEvent each time a provider's page changes.
 */
package com.cydevia.reina.web.js.widgets.dialogs;

public interface IPageChangedListener {
    
    public void pageChanged(PageChangedEvent event);
    
}
