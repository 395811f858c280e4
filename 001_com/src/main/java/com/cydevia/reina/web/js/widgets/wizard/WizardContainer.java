/*
 * Hosts a wizard in a page made of a bordered layout, an optional left-hand step list and a
 * Back/Next/Finish/Cancel button bar, and drives navigation between the wizard's pages. The
 * constructor builds the buttons, binds the wizard through setWizard (which runs addPages the
 * first time a wizard is seen), renders every page control into one page container, then shows the
 * starting page. Every page change runs showPage, then updateForPage, then update, which refreshes
 * the title, buttons and step list and then notifies page-change listeners. Moving forward is
 * asynchronous: the current page validates first. setWizard keeps a stack of nested wizards so
 * that finishing the current one also finishes the wizards below it.
 */
package com.cydevia.reina.web.js.widgets.wizard;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractPage;
import com.cydevia.reina.web.js.widgets.dialogs.IPageChangeProvider;
import com.cydevia.reina.web.js.widgets.dialogs.IPageChangedListener;
import com.cydevia.reina.web.js.widgets.dialogs.PageChangedEvent;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class WizardContainer extends AbstractPage implements IWizardContainer, IPageChangeProvider {

    private static CssBundle CSSB;

    /**
     * Same lazy pattern as the button bundle: the stylesheet is injected once, on the first call,
     * and cached in CSSB.
     */
    public final static CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }

        return CSSB.css();
    }

    /**
     * Every wizard ever bound to this container; a wizard that is already here is not given
     * addPages a second time.
     */
    private List<IWizard> createdWizards = new ArrayList<IWizard>();

    /**
     * Stack of the wizards entered so far, with the current one on top; returning to the wizard
     * just below the top pops it.
     */
    private List<IWizard> nestedWizards = new ArrayList<IWizard>();

    private IWizard wizard;

    private IWizardPage currentPage;

    /**
     * Set by backPressed just before showPage and cleared by showPage, so that going back does not
     * overwrite the target page's recorded predecessor.
     */
    private boolean isMovingToPreviousPage;

    private HTMLContainer pageContainer;

    private JSWizardButton backButton;

    private JSWizardButton nextButton;

    private JSWizardButton finishButton;

    private JSWizardButton cancelButton;

    private List<IPageChangedListener> pageChangeListeners = new ArrayList<IPageChangedListener>();

    private HTMLComposite middleContainer;

    private HTMLScrollPane itemsContainer;

    /**
     * Page controls registered as children by the last createPageControls call, kept so the next
     * call can unregister them before registering the new set.
     */
    private ArrayList<IHTMLJsWidget> registeredPageControls;

    /**
     * Creates a new wizard container for the given wizard.
     * 
     * @param newWizard
     *            the wizard this container is working on
     * @param pageListStyle
     */
    public WizardContainer(IWizard newWizard, String pageListStyle) {
        backButton = new JSWizardButton(Localization.getString("dialog.reuseDocuments.button.previous"),
                "/cydevia/ria/images/wizards/previous.gif", null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        backPressed();
                    }
                }, false, false);
        nextButton = new JSWizardButton(Localization.getString("dialog.reuseDocuments.button.next"),
                "/cydevia/ria/images/wizards/next.gif", null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        nextPressed();
                    }
                }, false, false);

        finishButton = new JSWizardButton(Localization.getString("dialog.reuseDocuments.button.finish"),
                "/cydevia/ria/images/wizards/finnish.gif", null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        finishAction();
                    }
                }, false, false);
        cancelButton = new JSWizardButton(Localization.getString("definition.cancel"),
                "/cydevia/ria/images/wizards/cancel.gif", null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        cancelAction();
                    }
                }, false, true);
        registerChild(cancelButton);
        registerChild(finishButton);
        registerChild(nextButton);
        registerChild(backButton);

        // Must run before createPageControls, because binding a new wizard calls addPages;
        // otherwise the wizard could have no pages to render.
        setWizard(newWizard);

        middleContainer = new HTMLComposite();
        middleContainer.setLayout(new JSBorderLayout(css2().MiddleContainer(), null, 20));
        super.registerChild(middleContainer);

        // Both containers must exist before the next two calls: createPageControls renders into
        // pageContainer, and update writes the step list into itemsContainer.
        itemsContainer = new HTMLScrollPane();
        pageContainer = new HTMLContainer();

        createPageControls();
        showStartingPage();
        // The step list is only placed in the layout when the wizard needs Back/Next buttons; it
        // is still rendered on every update either way.
        if (newWizard.needsPreviousAndNextButtons()) {
            middleContainer.addChild(itemsContainer, new BorderLayout.Data("left",
                    css2().ItemsCell(), pageListStyle));
        }
        middleContainer.addChild(pageContainer, new BorderLayout.Data("middle",
                css2().Middle(), null));
    }

    /**
     * Returns the current page.
     */
    @Override
    public IWizardPage getCurrentPage() {
        return currentPage;
    }

    public void finishAction() {
        // The page is cleaned up before performFinish is asked, so a refused finish leaves the
        // container open on a page that has already been cleaned up.
        if (currentPage != null) {
            currentPage.cleanup();
        }

        if (finishPressed()) {
            close();
        }
    }

    public void cancelAction() {
        if (currentPage != null) {
            currentPage.cleanup();
        }
        // The result of performCancel is ignored; cancelling always closes.
        wizard.performCancel();
        close();
    }

    @Override
    public void showPage(IWizardPage page) {
        // Showing the current page again is a no-op, so it neither rewires the predecessor nor
        // fires a page-change event.
        if (page == null || page == currentPage) {
            return;
        }
        // Going forward records the page being left as the new page's predecessor, so the back
        // chain follows the path actually visited. Example: A to B to C sets B's predecessor to A
        // and C's to B; Back from C shows B with the flag set, so B's predecessor stays A.
        if (!isMovingToPreviousPage) {
            page.setPreviousPage(currentPage);
        } else {
            isMovingToPreviousPage = false;
        }

        updateForPage(page);
    }

    /**
     * Updates buttons etc. for the given page. Should be called whenever page
     * change happens immediatly before page is made visible.
     * @param page
     */
    public void updateForPage(IWizardPage page) {
        // A page owned by another wizard rebinds this container to that wizard, pushing or popping
        // the nested stack in setWizard.
        if (wizard != page.getWizard()) {
            setWizard(page.getWizard());
        }
        page.getControl();
        IWizardPage oldPage = currentPage;
        currentPage = page;
        // beforeSwitchToNext runs on the old page after currentPage already points at the new page
        // and before the visibility swap, on both forward and back moves.
        if (oldPage != null) {
            oldPage.beforeSwitchToNext();
        }
        // Set the new page in the container
        currentPage.setVisible(true);
        if (oldPage != null) {
            oldPage.setVisible(false);
        }
        // Update the container
        update();
        sizeChanged();
    }

    /**
     * Sets the wizard this container is currently displaying.
     * 
     * @param newWizard
     *            the wizard this container is working on
     */
    protected void setWizard(IWizard newWizard) {
        this.wizard = newWizard;
        wizard.setContainer(this);
        // First encounter: record the wizard, push it and call addPages. Later encounters: if it
        // is the wizard just below the top, pop the top; otherwise push it again. Example: stack
        // [W1, W2], setWizard(W1) gives [W1].
        if (!createdWizards.contains(wizard)) {
            createdWizards.add(wizard);
            nestedWizards.add(wizard);
            createContents();
        } else {
            int nestedWizardsCount = nestedWizards.size();
            if (nestedWizardsCount >= 2 && nestedWizards.get(nestedWizardsCount - 2) == wizard) {
                // going back to previous wizard
                nestedWizards.remove(nestedWizardsCount - 1);
            } else {
                nestedWizards.add(wizard);
            }
        }
    }

    /**
     * Creates the pages of the wizard.
     */
    @Override
    public void createPageControls() {
        // The wizard renders all pages first; the previous set of registered controls is then
        // dropped so repeated calls do not register a control twice. Pages whose getControl
        // returns null are not registered.
        wizard.createPageControls(pageContainer);
        if (registeredPageControls != null) {
            super.unRegisterChildren(registeredPageControls);
        }
        IWizardPage[] pages = wizard.getPages();
        registeredPageControls = new ArrayList<IHTMLJsWidget>();
        for (IWizardPage page : pages) {
            IHTMLJsWidget control = page.getControl();
            if (control != null) {
                super.registerChild(control);
                registeredPageControls.add(control);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.cydevia.reina.web.js.widgets.wizard.IWizardContainer#updatePageList()
     */
    @Override
    public void updatePageList() {
        IHTMLJsBuilder builder = new HTMLBuilder();
        renderPageList(builder);
        itemsContainer.setHTMLContent(builder.toString());
    }

    /**
     * Writes a heading, then one row per page that has a control: the current page gets the active
     * style and arrow icon, the others a blank icon. Pages without a control are left out of the
     * list.
     */
    public void renderPageList(IHTMLJsBuilder sb) {
        IWizardPage[] pages = wizard.getPages();
        sb.appendHTML("<p style='color: #5d82a6; font-size: 1.4em;  padding-bottom: 5px;'>");
        sb.appendHTML(Localization.getString("dialog.reuseDocuments.followingSteps"));
        sb.appendHTML(Localization.getString("definition.colon"));
        sb.appendHTML("</p>");
        for (IWizardPage page : pages) {
            IHTMLJsWidget control = page.getControl();
            if (control != null) {
                if (page == currentPage) {
                    sb.appendElementStart("div", css2().ItemActive(), null, null);
                    JIcon icon = new JIcon("/cydevia/ria/images/wizards/active_arrow.gif", true);
                    icon.setCssClass(css2().ItemIcon());
                    icon.render(sb);
                } else {
                    sb.appendElementStart("div", css2().Item(), null, null);
                    JIcon icon = new JIcon("/cydevia/ria/images/wizards/blank.gif", true);
                    icon.setCssClass(css2().ItemIcon());
                    icon.render(sb);
                }
                sb.appendText(page.getTitle());
                sb.appendElementEnd("div");
            }
        }
    }

    /**
     * Update the button bar to match the state of the current page.
     */
    @Override
    public void updateButtons() {
        // Needs a current page, since it is read without a null check; update only reaches here
        // after currentPage is set. Back is enabled when the page has a recorded predecessor, Next
        // follows canFlipToNextPage and Finish follows the wizard's canFinish.
        boolean canFinish = wizard.canFinish();

        if (backButton != null) {
            backButton.setEnabled(currentPage.getPreviousPage() != null);
        }
        if (nextButton != null) {
            boolean canFlip;
            canFlip = currentPage.canFlipToNextPage();
            nextButton.setEnabled(canFlip);
        }
        finishButton.setDisabled(!canFinish);
    }

    /**
     * Update the message line to match the state of the current page.
     */
    @Override
    public void updateMessage() {
        // Message and title bar share one rendering of the page title.
        renderTitle();
    }

    /**
     * Update the title bar to match the state of the current page.
     */
    @Override
    public void updateTitleBar() {
        renderTitle();
    }

    @Override
    public void updateWindowTitle() {
        // current implementation does not use this
    }

    @Override
    public Object getSelectedPage() {
        return getCurrentPage();
    }

    @Override
    public void addPageChangedListener(IPageChangedListener listener) {
        pageChangeListeners.add(listener);
    }

    @Override
    public void removePageChangedListener(IPageChangedListener listener) {
        pageChangeListeners.remove(listener);
    }

    protected void firePageChanged(final PageChangedEvent event) {
        for (IPageChangedListener pageChangeListener : pageChangeListeners) {
            pageChangeListener.pageChanged(event);
        }
    }

    /**
     * Creates the wizard container's contents.
     */
    protected void createContents() {
        // Only reached from setWizard, the first time a given wizard is bound.
        wizard.addPages();
    }

    /**
     * Shows the starting page of the wizard.
     */
    public void showStartingPage() {
        // The starting page skips showPage, so it gets no predecessor and no beforeSwitchToNext
        // call; with no pages nothing is updated and no page-change event fires.
        currentPage = wizard.getStartingPage();
        if (currentPage == null) {
            return;
        }

        // Set the new page in the container
        currentPage.setVisible(true);

        // Update the container
        update();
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
        // Update the window title
        updateWindowTitle();

        // Update the title bar
        updateTitleBar();

        // Update the buttons (e.g. to enable Back and Next)
        updateButtons();

        // Re-rendered on every page change so the active marker follows currentPage; listeners are
        // notified only after this refresh.
        updatePageList();

        // notify page change listeners
        firePageChanged(new PageChangedEvent(this, getCurrentPage()));
    }

    /*
     * Handles a wizard button selection by selecting the previous page.
     */
    protected void backPressed() {
        // show the previous page
        IWizardPage page = currentPage.getPreviousPage();
        // Stepping back always leaves a following page, so Next is shown again even when no move
        // happens.
        nextButton.setVisible(true);
        if (page == null) {
            return;
        }

        // Disables Back at once when the target is the first page of the visited path.
        if (page.getPreviousPage() == null) {
            backButton.setEnabled(false);
        }

        // update isMovingToPreviousPage to flag we are moving back
        isMovingToPreviousPage = true;
        // The flag must be set before showPage so the target's predecessor is not replaced by the
        // page being left.
        showPage(page);
    }

    /*
     * Handles a wizard button selection by selecting the next page.
     */
    protected void nextPressed() {
        // The callback reads currentPage when the result arrives, not when Next was pressed. A
        // non-null result, an incomplete page or a missing next page each stop the move.
        currentPage.validate(new RPCCallback<String>() {
            @Override
            public void callback(String validationResult) {
                if (validationResult == null) {
                    if (currentPage.isPageComplete()) {

                        // show the next page
                        IWizardPage page = currentPage.getNextPage();
                        if (page == null) {
                            return;
                        }
                        backButton.setVisible(true);
                        // Next is hidden when the page being shown has no successor of its own.
                        if (page.getNextPage() == null) {
                            nextButton.setVisible(false);
                        } else {
                            nextButton.setVisible(true);
                        }
                        showPage(page);
                    }
                }
            }
        });
    }

    @Override
    public void showNextPage() {
        // Goes through the same validation as the Next button.
        nextPressed();
    }

    /*
     * Handles a wizard button selection by finishing the wizard.
     */
    protected boolean finishPressed() {
        // The current wizard finishes first; only if it accepts are the other stacked wizards
        // finished, from the bottom up, skipping the top entry, and their results are ignored.
        // Example: stack [W1, W2] with W2 accepting calls W1.performFinish and returns true.
        if (wizard.performFinish()) {
            for (int i = 0; i < nestedWizards.size() - 1; i++) {
                nestedWizards.get(i).performFinish();
            }
            return true;
        }
        return false;
    }

    @Override
    public Element getJDOM() {
        return super.getJDOM();
    }

    @Override
    public void close() {
        // With no close callback set, closing does nothing.
        if (closeCallBack != null) {
            closeCallBack.callBack();
        }
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return middleContainer;
    }

    @Override
    protected String getTitle() {
        // Title and image come from whichever wizard is bound, so they change when a nested wizard
        // becomes current.
        return wizard.getWindowTitle();
    }

    @Override
    protected String getTitleImage() {
        return wizard.getDefaultPageImage();
    }

    @Override
    protected void renderButtons(IHTMLJsBuilder sb) {
        // Back and Next are rendered only when the wizard needs them; Finish and Cancel always
        // are.
        if (wizard.needsPreviousAndNextButtons()) {
            backButton.render(sb);
            nextButton.render(sb);
        }
        finishButton.render(sb);
        cancelButton.render(sb);
    }

    @Override
    protected void renderErrorMessage(IHTMLJsBuilder sb) {
        // Needs a current page; a non-empty message is appended as raw HTML.
        String errorMessage = getCurrentPage().getErrorMessage();
        if (errorMessage != null && errorMessage.length() > 0) {
            sb.appendElementStart("div", css2().ErrorText(), null, null);
            sb.appendHTML(errorMessage);
            sb.appendElementEnd("div");
        }
    }

    protected static interface CssBundle extends ClientBundle {
        @ClientBundle.Source("WizardContainer.css")
        CSS css();
    }

    public interface CSS extends CssResource {

        String ErrorText();

        String Item();

        String Middle();

        String ListTableSecondCell();

        String ListTableFirstCell();

        String ListTable();

        String ItemActive();

        String BlueText();

        String Description();

        String BlueTextBold();

        String ItemIcon();

        String MiddleContainer();

        String ItemsCell();
    }

}
