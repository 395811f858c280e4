/*
 * Carries a page change: the provider that raised it and the newly selected page.
 */
package com.cydevia.reina.web.js.widgets.dialogs;

public class PageChangedEvent {
    
    protected transient Object source;
    protected Object selectedPage;
    
    public Object getSource() {
        return source;
    }
    
    public PageChangedEvent(IPageChangeProvider source, Object selectedPage) {
        this.source = source;
        this.selectedPage = selectedPage;
    }
    
    public Object getSelectedPage() {
        return selectedPage;
    }
    
    /**
     * The cast holds because the only constructor accepts an IPageChangeProvider as the source.
     */
    public IPageChangeProvider getPageChangeProvider() {
        return (IPageChangeProvider) getSource();
    }
    
}
