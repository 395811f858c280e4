/*
 * Exposes the selected page and lets listeners subscribe to page changes.
 */
package com.cydevia.reina.web.js.widgets.dialogs;

public interface IPageChangeProvider {
    
    public Object getSelectedPage();
    
    public void addPageChangedListener(IPageChangedListener listener);
    
    public void removePageChangedListener(IPageChangedListener listener);
    
}
