package com.cydevia.reina.web.js.widgets.wizard;

import com.cydevia.reina.web.js.widgets.HTMLContainer;

/**
 * Contract between a wizard and the container that shows it. WizardContainer calls setContainer
 * first. It calls addPages only the first time it shows a given wizard. It then calls
 * createPageControls to render every page into one page area, and shows getStartingPage. Page
 * order decides getNextPage and getPreviousPage. canFinish is asked on every button update and
 * enables Finish. performFinish decides whether the container closes; performCancel's result does
 * not stop closing. Listener.finnished is how a wizard ends itself without the Finish button.
 * WizardContainerDialog closes its popup on it. needsPreviousAndNextButtons also decides whether
 * the step list is shown.
 */
public interface IWizard {

    /**
     * Let the wizard add pages if necessary.
     */
    void addPages();

    /**
     * Return <code>true</code> if this wizard is able to finish.
     * @return be able to finish
     */
    boolean canFinish();

    /**
     * Create the pages of this wizard and render them into the given
     * container.
     *
     * @param pageStack
     */
    void createPageControls(HTMLContainer pageStack);

    /**
     * Gets the container of wizard pages.
     *
     * @return the container this wizard belongs to
     */
    IWizardContainer getContainer();

    /**
     * Returns the default page image for this wizard.
     *
     * @return the image
     */
    String getDefaultPageImage();

    /**
     * Returns the page following the given page in this wizard. Returns
     * <code>null</code> if there is no next page.
     *
     * @param page
     *            a page of this wizard
     * @return the next page, or <code>null</code>
     */
    IWizardPage getNextPage(IWizardPage page);

    /**
     * Returns the page identified by the given name, or <code>null</code> if no
     * such page is found.
     *
     * @param name
     * @return the page identified by the given name, or <code>null</code> if
     *         not found
     */
    IWizardPage getPage(String name);

    /**
     * Returns the number of pages in this wizard.
     *
     * @return the number of pages, or 0 if the wizard has no pages
     */
    int getPageCount();

    /**
     * Returns the pages in this wizard in page order.
     * @return the pages; may be empty but not <code>null</code>
     */
    IWizardPage[] getPages();

    /**
     * Returns the page preceding the given page in this wizard. Returns
     * <code>null</code> if there is no previous page.
     *
     * @param page
     * @return the previous page, or <code>null</code>
     */
    IWizardPage getPreviousPage(IWizardPage page);

    /**
     * Returns the starting page of this wizard. Returns <code>null</code> if
     * this wizard has no pages.
     *
     * @return the start page, or <code>null</code>
     */
    IWizardPage getStartingPage();

    /**
     * Returns the title of this wizard
     *
     * @return the window title
     */
    String getWindowTitle();

    /**
     * Indicates whether help is available in the context of this wizard.
     *
     * @return help available
     */
    boolean isHelpAvailable();

    /**
     * Return whether this wizard needs previous and next buttons. If the wizard
     * has only one page then it won't need these buttons.
     *
     * @return Returns <code>true</code> if previous and next buttons are
     *         required. <code>false</code> if they are not required.
     */
    boolean needsPreviousAndNextButtons();

    /**
     * Returns whether the wizard has a progress monitor or not.
     *
     * @return yes if there is a progress monitor
     */
    boolean needsProgressMonitor();

    /**
     * Hook for the <code>Cancel</code> button. This method is called when the
     * wizard dialog's <code>Cancel</code> button is pressed. Subclasses should
     * override to provide custom cancel behavior.
     *
     * @return <code>true</code> to indicate the cancel request was handled,
     *         <code>false</code> to indicate that the cancel request should be
     *         ignored
     */
    boolean performCancel();

    /**
     * Hook for the <code>Finish</code> button. This method is called when the
     * wizard dialog's <code>Finish</code> button is pressed. Subclasses should
     * override to provide custom finish behavior.
     *
     * @return <code>true</code> to indicate the finish request was accepted.
     *         <code>false</code> to indicate that the finish request was
     *         refused.
     */
    boolean performFinish();

    /**
     * Sets or clears the container of wizard pages. This method is called
     * automatically when this wizard is assigned to a container.
     *
     * @param wizardContainer
     *            the wizard container
     */
    void setContainer(IWizardContainer wizardContainer);

    /**
     * Should add listener for finished events.
     * 
     * @see IWizard.Listener
     * @param listener
     */
    void addListener(Listener listener);

    /**
     * Listener for events from wizards.
     *
     */
    public interface Listener {

        /**
         * Fired when wizard ends (finished pages and pressed Finish).
         */
        void finnished();
    }

}
