package com.cydevia.reina.web.js.widgets.wizard;

import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.dialogs.IPageChangeProvider;
import com.cydevia.reina.web.js.widgets.dialogs.IPageChangedListener;
import com.cydevia.reina.web.js.widgets.dialogs.PageChangedEvent;

/**
 * A wrapper class that embeds created wizard container .
 */
public class WizardContainerDialog extends JSPopupWindow implements IWizardContainer, IPageChangeProvider {

    private JSPopupWindow window;

    /**
     * Every IWizardContainer and IPageChangeProvider call is passed to this container.
     */
    private WizardContainer wizardContainer;

    /**
     * Creates a new wizard dialog for the given wizard.
     * @param wizard the wizard this dialog is working on
     * @param pageListStyle
     */
    public WizardContainerDialog(IWizard wizard, String pageListStyle) {
        // The popup title is taken once here. WizardContainer.updateWindowTitle does nothing, so
        // later setWindowTitle calls do not reach the popup.
        super(wizard.getWindowTitle());
        // Routes the container's close, reached from Finish and Cancel, to closing this popup.
        wizardContainer = new WizardContainer(wizard, pageListStyle) {
            @Override
            public void close() {
                WizardContainerDialog.this.close();
            }
        };
        // Closes the popup when the wizard ends itself through end() or fireFinished, without the
        // Finish button.
        wizard.addListener(new IWizard.Listener() {
            @Override
            public void finnished() {
                WizardContainerDialog.this.close();
            }
        });
        super.setContent(wizardContainer);
    }

    /**
     * Returns the current page of the embedded wizard container.
     */
    @Override
    public IWizardPage getCurrentPage() {
        return wizardContainer.getCurrentPage();
    }

    public void cancelAction() {
        wizardContainer.cancelAction();
    }

    @Override
    public void showPage(IWizardPage page) {
        wizardContainer.showPage(page);
    }

    /**
     * Updates buttons etc. for the given page. Should be called whenever page
     * change happens immediatly before page is made visible.
     *
     * @param page
     */
    private void updateForPage(IWizardPage page) {
        wizardContainer.updateForPage(page);
    }

    /**
     * Sets the wizard this dialog is currently displaying.
     * @param newWizard the wizard this dialog is working on
     */
    protected void setWizard(IWizard newWizard) {
        wizardContainer.setWizard(newWizard);
    }

    @Override
    public void createPageControls() {
        wizardContainer.createPageControls();
    }

    @Override
    public void updatePageList() {
        wizardContainer.updatePageList();
    }

    @Override
    public void updateButtons() {
        wizardContainer.updateButtons();
    }

    @Override
    public void updateMessage() {
        wizardContainer.updateMessage();
    }

    @Override
    public void updateTitleBar() {
        wizardContainer.updateTitleBar();
    }

    @Override
    public void updateWindowTitle() {
        wizardContainer.updateWindowTitle();
    }

    @Override
    public Object getSelectedPage() {
        return wizardContainer.getSelectedPage();
    }

    @Override
    public void addPageChangedListener(IPageChangedListener listener) {
        wizardContainer.addPageChangedListener(listener);
    }

    @Override
    public void removePageChangedListener(IPageChangedListener listener) {
        wizardContainer.removePageChangedListener(listener);
    }

    protected void firePageChanged(final PageChangedEvent event) {
        wizardContainer.firePageChanged(event);
    }

    /**
     * Creates the wizard dialog's contents.
     */
    protected void createContents() {
        wizardContainer.createContents();
    }

    /**
     * Shows the starting page of the wizard.
     */
    private void showStartingPage() {
        wizardContainer.showStartingPage();
    }

    /**
     * Updates this wizard container.
     * <p>
     * This method is called whenever the current page of the wizard changes. At
     * this stage, the new page has been made visible, etc. This method can be
     * reimplemented by subclasses if additional updating is required.
     * </p>
     */
    protected void update() {
        wizardContainer.update();
    }

    /*
     * Handles a wizard button selection by selecting the previous page.
     */
    protected void backPressed() {
        wizardContainer.backPressed();
    }

    /*
     * Handles a wizard button selection by selecting the next page.
     */
    protected void nextPressed() {
        wizardContainer.nextPressed();
    }

    /*
     * Handles a wizard button selection by finishing the wizard.
     */
    protected void finishPressed() {
        // Closes only when the current wizard accepted finishing. The Finish button itself runs
        // finishAction inside the container instead.
        if (wizardContainer.finishPressed()) {
            close();
        }
    }

    @Override
    public void showNextPage() {
        // Goes through the page's asynchronous validation, so the page may not change at once or
        // at all.
        nextPressed();
    }

    @Override
    public void show() {
        super.show();
    }
}
