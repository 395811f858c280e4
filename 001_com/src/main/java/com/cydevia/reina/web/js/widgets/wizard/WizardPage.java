package com.cydevia.reina.web.js.widgets.wizard;

import com.google.gwt.user.client.rpc.AsyncCallback;

import org.jetbrains.annotations.NotNull;

/**
 * Base for wizard pages: stores page state and, when the page is the one on screen, asks the
 * container to refresh the matching part of the dialog.
 */
public abstract class WizardPage<T extends IWizard> implements IWizardPage<T> {
    private String name;
    private String title;
    private String description;
    private String message;
    private int messageType;
    private String errorMessage;
    private T wizard = null;
    /**
     * Pages start complete, so Next is enabled unless a subclass calls setPageComplete(false).
     */
    private boolean isPageComplete = true;
    private IWizardPage previousPage = null;

    protected WizardPage(String pageName) {
        this(pageName, null);
    }

    protected WizardPage(String pageName, String title) {
        this.name = pageName;
        this.title = title;
	}

    /**
     * Returns whether this wizard page wants to flip to the next wizard page.
     * Flipping to the next wizard page is allowed if this wizard page is complete
     * and there is a next page.
     * 
     * @return whether this page wants to flip to the next wizard page
     */
	@Override
	public boolean canFlipToNextPage() {
        if (isPageComplete() && getNextPage() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the container of this wizard page, or <code>null</code> if this wizard page has not
     * yet been added to a wizard.
     * 
     * @return the wizard container, or <code>null</code> if none
     */
	protected IWizardContainer getContainer() {
        if (wizard == null) {
            return null;
        }
        return wizard.getContainer();
    }

	@Override
    public String getName() {
        return name;
    }

	@Override
    public final String getTitle() {
        return title;
    }

	@Override
    public IWizardPage getNextPage() {
        if (wizard == null) {
            return null;
        }
        return wizard.getNextPage(this);
    }

	@Override
    public IWizardPage getPreviousPage() {
        // An explicit previous page set through setPreviousPage wins over the wizard's own
        // ordering.
        if (previousPage != null) {
            return previousPage;
        }
        if (wizard == null) {
            return null;
        }
        return wizard.getPreviousPage(this);
    }

	@Override
    public T getWizard() {
        return wizard;
    }

    /**
     * @return true if this page is the currently showing page in the container
     */
    protected boolean isCurrentPage() {
        // Without a container (page not yet added, or wizard unset) no page counts as current, so
        // setters only store their value.
        if (getContainer() != null && this == getContainer().getCurrentPage()) {
            return true;
        }
        return false;
    }

	@Override
    public boolean isPageComplete() {
        return isPageComplete;
    }

	@Override
	public void setDescription(String description) {
        this.description = description;
        if (isCurrentPage()) {
            getContainer().updateTitleBar();
        }
    }

	@Override
    public final String getDescription() {
        return description;
    }

	@Override
    public final String getErrorMessage() {
        return errorMessage;
    }

	@Override
    public final String getMessage() {
        return message;
    }

	/**
	 * The message and its type change together; the container re-reads both in updateMessage.
	 */
	public void setMessage(String newMessage, int newType) {
    	this.message = newMessage;
    	this.messageType = newType;
        if (isCurrentPage()) {
            getContainer().updateMessage();
        }
    }

    /**
     * Only the current page refreshes buttons; other pages take on the new state when they are
     * shown.
     */
    public void setPageComplete(boolean complete) {
        this.isPageComplete = complete;
        if (isCurrentPage()) {
            getContainer().updateButtons();
        }
    }

    /**
     * Sets a wizard page that this wizard page will defer to when asked to return a previous page.
     * 
     * @param page
     *        the wizard page to return from a call to <code>getPreviousPage</code>
     */
	@Override
	public void setPreviousPage(IWizardPage page) {
        previousPage = page;
    }

	@Override
	public void setTitle(String title) {
        this.title = title;
        if (isCurrentPage()) {
            getContainer().updateTitleBar();
        }
    }

    /**
     * Sets the wizard this page belongs to.
     */
    @Override
    public void setWizard(T newWizard) {
        this.wizard = newWizard;
    }
    
	public void performAction() {};

    @Override
    public String toString() {
        return name;
    }

	@Override
    public void validate(@NotNull AsyncCallback<String> callback) {
    	// Answers synchronously through the callback with the result of validate(); a null result
    	// means the page is valid.
    	callback.onSuccess(validate());
    }
    
    /**
     * Provide custom validation for the page, if necessary. Returns an error message if the page is not valid.
     * Empty implementation returns null (success).
     */
	protected String validate() {
		return null;
	}

    /**
     * This is done when this page is no longer necessary.
     * Empty implementation.
     */
	@Override
    public void cleanup() {
    }

    /**
     * Shares updateMessage with setMessage, so the container repaints both the error and the plain
     * message.
     */
    public void setErrorMessage(String newMessage) {
    	this.errorMessage = newMessage;
        if (isCurrentPage()) {
            getContainer().updateMessage();
        }
    }

    /** This is done just before this page is replaced by the next page.
     * Empty implementation.
     */
	@Override
	public void beforeSwitchToNext() {
	}
}
