package com.cydevia.reina.web.js.widgets.wizard;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.reina.web.js.widgets.dialogs.IDialogPage;

import org.jetbrains.annotations.NotNull;

/**
 * One step of a wizard, typed by its wizard T. validate is asynchronous. WizardContainer advances
 * only when the callback receives null and isPageComplete is then true. Any non-null text keeps
 * the page. The container sets the previous page only when moving forward, so Back retraces the
 * path actually taken rather than list order. beforeSwitchToNext runs on the old page after the
 * new page has become current but before visibility is swapped. cleanup is called only on the
 * current page, and only on Finish or Cancel.
 */
public interface IWizardPage<T extends IWizard> extends IDialogPage {

    /**
     * Returns <code>true</code> if the page is ready for the next page to be flipped to. Allows leaf pages to decide
     * when the next button should be enabled.
     * <p>
     * By default returns <code>true</code> if the page is complete. Subclasses may override to change this behavior.
     * </p>
     *
     * @return <code>true</code> (an no error message) if it is okay to flip to the next page; <code>false</code>
     *         otherwise
     */
    boolean canFlipToNextPage();

    /**
     * Returns the name of this wizard page. The name is used to identify this page relative to other pages in the
     * wizard.
     *
     * @return the name of this page
     */
    String getName();

    /**
     * Returns the successor of this page. This value is used by the wizard framework for the next button of its button
     * bar. Returns <code>null</code> if there is no next page for this page. Once a page is returned it should not be
     * changed.
     * <p>
     * By default the successor is determined by the wizard's
     * {@link IWizard#getNextPage(IWizardPage)}. Subclasses may override to change this behavior.
     * </p>
     *
     * @return the successor page
     */
    IWizardPage getNextPage();

    /**
     * Returns the predecessor of this page. This value is used by the wizard framework for the back button of its
     * button bar. Returns <code>null</code> if there is no previous page for this page.
     * <p>
     * By default the predecessor is determined by the wizard's predecessor to this page. Subclasses may override to
     * change this behavior.
     * </p>
     *
     * @return the predecessor page or <code>null</code>
     */
    IWizardPage getPreviousPage();

    /**
     * Returns the wizard this page belongs to.
     *
     * @return the wizard or <code>null</code>
     */
    T getWizard();

    /**
     * Returns whether this page is ready to flip to the next page. This method is used by the default implementation
     * of <code>canFlipToNextPage</code>.
     *
     * @return <code>true</code> if the next page can be shown, and <code>false</code> if the next page can not be shown
     */
    boolean isPageComplete();

    /**
     * Sets the predecessor of this page. This value is used by the wizard framework when calculating when the next
     * button can be be enabled in its button bar. The default value can be <code>null</code>.
     *
     * @param page
     *            the predecessor page
     */
    void setPreviousPage(IWizardPage page);

    /**
     * Sets the wizard for this page. Called by the wizard framework to initialize the page.
     *
     * @param newWizard
     *            the wizard
     */
    void setWizard(T newWizard);

    /**
     * Validates the page; the callback receives <code>null</code> if the page is valid.
     *
     * @param validationCallback
     */
    void validate(@NotNull AsyncCallback<String> validationCallback);

    /**
     * Allows page to release resources.
     */
    void cleanup();

    /**
     * Method called on the old page just before switching to another page (showing it in wizard).
     */
    void beforeSwitchToNext();
    
}
