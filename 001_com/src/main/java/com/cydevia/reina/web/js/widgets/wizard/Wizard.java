package com.cydevia.reina.web.js.widgets.wizard;

import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base wizard holding an ordered page list. Index 0 is the starting page, and neighbours in the
 * list are next and previous. Subclasses supply performFinish.
 */
public abstract class Wizard implements IWizard {

    private IWizardContainer container = null;

    /**
     * The list of pages in the wizard; <code>List&lt;IWizardPage&gt;</code>.
     */
    private List<IWizardPage> pages = new ArrayList<IWizardPage>();

    private boolean needsProgressMonitor = true;

    private boolean forcePreviousAndNextButtons = false;

    private boolean isHelpAvailable = false;

    private String windowTitle = null;

    private List<IWizard.Listener> listeners = new ArrayList<IWizard.Listener>();

    /**
     * Creates a wizard. The wizard has no pages initially; pages can be added
     * using <code>addPage()</code>.
     */
    protected Wizard() {

    }

    /**
     * Adds the given page to this wizard.
     * 
     * @param page
     *            the page to add
     */
    public void addPage(IWizardPage page) {
        pages.add(page);
        // WizardContainer compares page.getWizard() with its current wizard, so the owner must be
        // set on every added page.
        page.setWizard(this);
    }

    /**
     * Adds the given page at the specified index to this wizard.
     * 
     * @param page
     * @param index
     */
    public void addPage(IWizardPage page, int index) {
        // index must be in 0..size, or List.add throws IndexOutOfBoundsException. Inserting before
        // 0 changes the starting page.
        pages.add(index, page);
        page.setWizard(this);
    }

    /**
     * Removes the pages from this wizard which are in the given list.
     * 
     * @param pagesToRemove
     */
    public void removePages(Collection<IWizardPage> pagesToRemove) {
        if (pagesToRemove == null) {
            return;
        }
        // Matches by equals. Every listed page then loses its owner, including pages that were
        // never in this wizard.
        pages.removeAll(pagesToRemove);
        for (IWizardPage page : pagesToRemove) {
            page.setWizard(null);
        }
    }

    /**
     * Does nothing. By default wizards do not add any pages. Subclasses
     * typically don't need to override this method if they add pages in the
     * constructor.
     */
    @Override
    public void addPages() {
        // nothing by default
    }

    /**
     * Returns <code>true</code> if this wizard is able to finish. The default
     * implementation of this framework method returns <code>true</code> if
     * every page in this wizard returns <code>true</code> from its
     * <code>isPageComplete()</code> method. Subclasses should override this
     * method if the decision to finish this wizard should depend on other
     * conditions. This method is consulted by the container in order to set
     * the <code>enabled</code> property of the finish button.
     * 
     * @return <code>true</code> if this wizard is able to finish, and
     *         <code>false</code> otherwise
     * @see IWizardPage#isPageComplete
     * @see IWizard#performFinish
     */
    @Override
    public boolean canFinish() {
        // A wizard with no pages can always finish.
        for (IWizardPage page : pages) {
            if (!page.isPageComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The <code>Wizard</code> implementation of this <code>IWizard</code> method
     * renders the control of each of its pages into the given container; only
     * the starting page is made visible.
     */
    @Override
    public void createPageControls(HTMLContainer pageContainer) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        // getStartingPage is asked per page, so only the first page starts visible. Visibility is
        // set before rendering so the markup carries it.
        for (IWizardPage page : pages) {
            // this will create visibility
            page.setVisible(page == getStartingPage());
            page.renderControl(builder);
        }
        // Replaces the container's whole content with all pages in one string.
        pageContainer.setHTMLContent(builder.toString());
    }

    @Override
    public IWizardContainer getContainer() {
        return container;
    }

    public void end() {
        this.fireFinished();
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        int index = pages.indexOf(page);
        // For 3 pages, index 2 is the last page and gives null, as does an unknown page (-1).
        if (index == pages.size() - 1 || index == -1) {
            // last page or page not found
            return null;
        }
        return pages.get(index + 1);
    }

    @Override
    public IWizardPage getPage(String pageName) {
        for (IWizardPage page : pages) {
            String name = page.getName();
            // The first page with an equal name wins. Every page must return a non-null name,
            // since equals is called on it.
            if (name.equals(pageName)) {
                return page;
            }
        }
        return null;
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public IWizardPage[] getPages() {
        return pages.toArray(new IWizardPage[pages.size()]);
    }

    @Override
    public IWizardPage getPreviousPage(IWizardPage page) {
        int index = pages.indexOf(page);
        // For 3 pages, index 0 and unknown pages give null; index 2 gives the page at 1.
        if (index == 0 || index == -1) {
            // first page or page not found
            return null;
        }
        return pages.get(index - 1);
    }

    @Override
    public IWizardPage getStartingPage() {
        if (pages.size() == 0) {
            return null;
        }
        return pages.get(0);
    }

    @Override
    public String getWindowTitle() {
        return windowTitle;
    }

    /**
     * The <code>Wizard</code> implementation of this <code>IWizard</code>
     * method returns the value of the internal "help available" state flag
     * (initially <code>false</code>).
     */
    @Override
    public boolean isHelpAvailable() {
        return isHelpAvailable;
    }

    /**
     * The <code>Wizard</code> implementation of this
     * <code>IWizard</code> method returns <code>false</code> if there is only
     * one page (considered to be trivial), unless the buttons are forced.
     * 
     * @see IWizardPage
     */
    @Override
    public boolean needsPreviousAndNextButtons() {
        // One page and not forced gives false. WizardContainer then leaves out Back, Next and the
        // step list.
        if (forcePreviousAndNextButtons || pages.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * The <code>Wizard</code> implementation of this
     * <code>IWizard</code> method returns
     * <code>true</code> if progress monitoring is required.
     */
    @Override
    public boolean needsProgressMonitor() {
        return needsProgressMonitor;
    }

    /**
     * The <code>Wizard</code> implementation of this
     * <code>IWizard</code> method returns <code>true</code> (indicating success).
     * Subclasses may override.
     */
    @Override
    public boolean performCancel() {
        return true;
    }

    @Override
    public abstract boolean performFinish();

    @Override
    public void setContainer(IWizardContainer wizardContainer) {
        this.container = wizardContainer;
    }

    /**
     * Sets whether this wizard needs Previous and Next buttons even if it has
     * only one page.
     * 
     * @param support
     *            <code>true</code> for forcing the availability of the buttons,
     *            and <code>false</code> to leave the default behavior.
     */
    public void setForcePreviousAndNextButtons(boolean support) {
        forcePreviousAndNextButtons = support;
    }

    /**
     * Sets whether help is available in the context of this wizard.
     * 
     * @param isAvailable
     *            <code>true</code> if help available, and <code>false</code> if
     *            not
     * @see #isHelpAvailable
     */
    public void setHelpAvailable(boolean isAvailable) {
        isHelpAvailable = isAvailable;
    }

    /**
     * Sets whether the wizard requires a progress monitor.
     * 
     * @param b
     *            <code>true</code> if progress required, and <code>false</code> if
     *            not
     * @see #needsProgressMonitor
     */
    public void setNeedsProgressMonitor(boolean b) {
        needsProgressMonitor = b;
    }

    /**
     * Sets the title for this wizard. The title is typically displayed in the
     * wizard container's title bar.
     * 
     * @param newTitle
     *            the window title
     */
    public void setWindowTitle(String newTitle) {
        windowTitle = newTitle;
        // Only an attached container is told; the title is otherwise read when next needed.
        if (container != null) {
            container.updateWindowTitle();
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run in registration order. Adding or removing one during the loop makes the
     * ArrayList iterator throw ConcurrentModificationException.
     */
    public void fireFinished() {
        for (Listener listener : listeners) {
            listener.finnished();
        }
    }

}
