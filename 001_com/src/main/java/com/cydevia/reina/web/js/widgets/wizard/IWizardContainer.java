package com.cydevia.reina.web.js.widgets.wizard;

/**
 * Host for one wizard at a time. A page that belongs to another wizard switches the current wizard
 * when shown. All update methods read the current page.
 */
public interface IWizardContainer {

    /**
     * Returns the current wizard page.
     *
     * @return the current page or <code>null</code>
     */
    IWizardPage getCurrentPage();

    /**
     * Shows the given page of this wizard.
     *
     * @param page
     *            the page to show, or <code>null</code>
     */
    void showPage(IWizardPage page);
    
    /**
     * Shows the next page, meaning, the next page after current page, of this
     * wizard.
     */
    void showNextPage();

    /**
     * Updates the enablement of the Back, Next, Finish and Cancel buttons.
     */
    void updateButtons();

    /**
     * Updates the description text and image from the current page.
     */
    void updateMessage();

    /**
     * Updates the titlebar text and image from the current page.
     */
    void updateTitleBar();

    /**
     * Show container's title.
     */
    void updateWindowTitle();

    /**
     * Closes page container.
     */
    void close();

    /**
     * Rebuilds list of steps (pages).
     */
    void updatePageList();

    /**
     * Renders the current wizard's pages into the container's own page area and registers their
     * controls. Call it again after pages are added or removed.
     */
    void createPageControls();

}
