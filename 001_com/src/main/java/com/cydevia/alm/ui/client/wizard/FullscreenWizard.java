/*
 * Runs a full-screen, step-by-step wizard over an ordered list of configured pages. A top toolbar
 * holds Next, Cancel and optional page-supplied content, and the centre shows a title header above
 * the current page's widget. Navigation goes through loadPageContent with a relative step count
 * that comes from the page's next callback, its toolbar content or its back listener. The target
 * index is the current one plus that count, and moving past the end marks the wizard completed and
 * fires the cancel callback. Pages implementing ActiveWizardPage are initialized on the server and
 * swapped in before their UI is built, and visited pages are kept in a history stack for back
 * navigation.
 */
package com.cydevia.alm.ui.client.wizard;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.tracker.web.js.internal.SharedUiWidgetBase;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FullscreenWizard extends SharedUiWidgetBase {
    
    /**
     * The Next button starts disabled with a loading tooltip. It is re-enabled only when the
     * current page reports a null disabled reason through updateNextState.
     */
    private class NavigationToolbar extends JSToolbar {

        @NotNull
        private final ToolbarButton nextButton;
        
        @NotNull
        private final ToolbarButton cancelButton;

        @NotNull
        private final ToolbarSplitter additionalContentSplitter;
        
        @NotNull
        private final HTMLContainer additionalContent;
        
        public NavigationToolbar() {
            nextButton = createNextButton();
            nextButton.setDisabled(true);
            nextButton.setTooltip(Localization.getString("synchronizer.ui.loading"));
            addControl(nextButton);
            
            cancelButton = createCancelButton();
            addControl(cancelButton);
            
            additionalContentSplitter = new ToolbarSplitter();
            additionalContentSplitter.setVisible(false);
            addControl(additionalContentSplitter);
            
            additionalContent = new HTMLContainer();
            additionalContent.setCssClass(null);
            additionalContent.setVisible(false);
            addControl(additionalContent);
        }

        public void setNextLabel(@NotNull String label) {
            nextButton.setLabel(label);
        }
        
        /**
         * A null widget hides both the container and its splitter but leaves the previous content
         * in place, hidden.
         */
        public void setAdditionalContent(final IHTMLJsWidget widget) {
            if(widget != null) {
                additionalContent.setContent(widget);
                additionalContent.setVisible(true);
                additionalContentSplitter.setVisible(true);
            } else {
                additionalContent.setVisible(false);
                additionalContentSplitter.setVisible(false);
            }
        }

        @NotNull
        private ToolbarButton createCancelButton() {
            return new ToolbarButton(Localization.getString("definition.cancel"), null, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    cancelWithPrompt();
                }
            }, false);
        }
        
        @NotNull
        private ToolbarButton createNextButton() {
            return new ToolbarButton(null, null, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    // Next disables itself on each click to block repeated clicks, and stays
                    // disabled until the page calls its registered listener with null. With no
                    // current page it starts at step 1; otherwise the page chooses the step count,
                    // and a count of 0 leaves the wizard where it is.
                    nextButton.setDisabled(true);
                    if(currentPage==null) {
                        loadPageContent(1);
                    } else {
                        currentPage.getPage().next(new ICallback<Integer>() {
                            @Override
                            public void callback(Integer stepsCount) {
                                loadPageContent(stepsCount);
                            }
                        });
                    }
                }
            }, false);
        }


        public void setCancelButtonVisible(boolean visible) {
            cancelButton.setVisible(visible);
        }


        /**
         * Null enables Next and clears the tooltip; any other string disables Next and shows that
         * string as the reason.
         */
        public void updateNextState(@Nullable String disabledReason) {
            if (disabledReason == null) {
                nextButton.setEnabled(true);
                nextButton.setTooltip(null);
            } else {
                nextButton.setDisabled(true);
                nextButton.setTooltip(disabledReason);
            }
        }
    }
    
    @NotNull
    private final HTMLComposite composite;
    
    @NotNull
    private final HTMLContainer mainContent;

    /**
     * Order of the pages; indexes into this list drive navigation. Lookups use indexOf, and
     * ConfiguredWizardPage does not override equals, so the current page is found by identity.
     */
    @NotNull
    private final StrictList<ConfiguredWizardPage> steps;
    
    @NotNull
    private final ICallback<FullscreenWizard> cancelCallback;

    private ConfiguredWizardPage currentPage = null;

    /**
     * Stack of pages left by relative moves; back navigation pops from its end.
     */
    @NotNull
    private final StrictList<ConfiguredWizardPage> pagesHistory;

    @NotNull
    private UiContext uiContext = ClientUiContext.getInstance();

    @NotNull
    private final NavigationToolbar topNavigation;

    @NotNull
    private final String title;

    /**
     * Set true only when a move goes past the last step, and reset on every relative move.
     */
    private boolean completed;

    /**
     * Once set, relative moves are ignored, so a page callback firing after the user chose to
     * leave cannot change pages.
     */
    private boolean navigatingAway;
    
    @NotNull
    public static final FullscreenWizard createConfigured(@NotNull String title, @NotNull StrictList<ConfiguredWizardPage> steps, @NotNull ICallback<FullscreenWizard> cancelCallback) {
        return new FullscreenWizard(steps, title, cancelCallback);
    }
    
    @NotNull
    public static final FullscreenWizard create(@NotNull String title, @NotNull StrictList<WizardPage> steps, @NotNull ICallback<FullscreenWizard> cancelCallback) {
        return new FullscreenWizard(title, steps, cancelCallback);
    }
    

    /**
     * Each page gets a visible cancel button.
     */
    @NotNull
    private static final StrictList<ConfiguredWizardPage> convertToConfiguredPages(@NotNull StrictList<WizardPage> steps) {
        StrictList<ConfiguredWizardPage> stepsConfigured = new StrictListImpl<ConfiguredWizardPage>();
        for(WizardPage page : steps) {
            stepsConfigured.add(ConfiguredWizardPage.create(page));
        }
        
        return stepsConfigured;
    }
    
    private FullscreenWizard(@NotNull String title, @NotNull StrictList<WizardPage> steps, @NotNull ICallback<FullscreenWizard> cancelCallback) {
        this(convertToConfiguredPages(steps), title, cancelCallback);
    }
    
    /**
     * mainContent must exist before createCenterContent places it, and the toolbar must exist
     * before loadPageContent(1) sets its label. With currentPage null, the index lookup gives -1,
     * so step 1 selects index 0.
     */
    private FullscreenWizard(@NotNull StrictList<ConfiguredWizardPage> steps, @NotNull String title, @NotNull ICallback<FullscreenWizard> cancelCallback) {
        super(null);
        
        this.title = title;
        this.cancelCallback = cancelCallback;
        this.steps = steps;
        pagesHistory = new StrictListImpl<ConfiguredWizardPage>();
        
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));

        topNavigation = new NavigationToolbar();
        composite.addChild(topNavigation, new BorderLayout.Data("top"));
        
        mainContent = new HTMLContainer();
        composite.addChild(createCenterContent(), new BorderLayout.Data("middle", null, null));

        container.setContent(composite);
        
        loadPageContent(1);
    }

    @NotNull
    private HTMLScrollPane createCenterContent() {
        final HTMLScrollPane scrollPane = new HTMLScrollPane();

        final HTMLComposite content = new HTMLComposite();
        content.setLayout(new RowLayout(true, null, "cydevia-reqif-mainPanel", null));
        content.addChild(createHeader(), new RowLayout.Data());
        content.addChild(mainContent, new RowLayout.Data());

        scrollPane.setContent(content);
        return scrollPane;
    }

    @NotNull
    private HTMLSimpleContainer createHeader() {
        final HTMLSimpleContainer htmlSimpleContainer = new HTMLSimpleContainer(title);
        htmlSimpleContainer.setCssClass("cydevia-reqif-header");
        return htmlSimpleContainer;
    }

    /**
     * Also false when currentPage is null or not in steps, since indexOf then gives -1.
     */
    private boolean isLastPage() {
        final int currentIndex = steps.asList().indexOf(currentPage);
        if (currentIndex == steps.size() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Example with 3 steps, on index 1: a count of 1 gives index 2. A count of 2 gives 3, which
     * sets completed and returns null. A count of -2 gives -1, which returns null without
     * completing.
     */
    @Nullable
    private ConfiguredWizardPage getNextPage(int stepsCount) {
        completed = false;
        final int currentIndex = steps.asList().indexOf(currentPage);
        if (currentIndex + stepsCount >= steps.size()) {
            completed = true;
            return null;
        }
        if (currentIndex + stepsCount < 0) {
            return null;
        }
        return steps.get(currentIndex + stepsCount);
    }

    /**
     * A null target, whether past the end or before the start, ends the wizard through the cancel
     * callback instead of staying on the current page.
     */
    private void loadPageContent(int stepsCount) {
        if(stepsCount==0) {
            return;
        }
        
        if(navigatingAway) {
            return;
        }
        final ConfiguredWizardPage nextPage = getNextPage(stepsCount);
        if (nextPage == null) {
            cancelCallback.callback(FullscreenWizard.this);
            return;
        }

        loadPageContent(nextPage, true);
    }
    
    
    /**
     * Relative moves save history; back navigation passes false, so the page just popped is not
     * pushed again.
     */
    private void loadPageContent(@NotNull ConfiguredWizardPage nextPage, boolean saveToHistory) {
        if(saveToHistory) {
            if(currentPage!=null) {
                pagesHistory.add(currentPage);
            }
        }

        currentPage = nextPage;
        
        final String nextLabel = currentPage.getPage().getNextLabel(uiContext);
        // Falls back to the localized "next" label when the page supplies none.
        topNavigation.setNextLabel(nextLabel==null ? uiContext.localization().getString("definition.next") : nextLabel);
        topNavigation.setAdditionalContent(currentPage.getPage().getAdditionalToolbarContent(uiContext, new ICallback<Integer>() {
            @Override
            public void callback(Integer param) {
                loadPageContent(param);
            }
        }));
        
        // The cancel button is hidden on the last step regardless of the page's own flag.
        topNavigation.setCancelButtonVisible(!isLastPage() && currentPage.isCancelButtonVisible());
        
        if (currentPage.getPage() instanceof ActiveWizardPage) {
            final ActiveWizardPage activePage = (ActiveWizardPage) currentPage.getPage();
            // The initialized instance from the server replaces the page inside the same
            // ConfiguredWizardPage object held in steps. Later indexOf lookups still find it, and
            // later calls go to the initialized page.
            uiContext.service().universalService().initialize(activePage, new RPCWidgetCallback<ActiveWizardPage>(null, null, true) {
                @Override
                public void callback(ActiveWizardPage returnValue) {
                    currentPage.setPage(returnValue);
                    loadNextUi();
                }
            });
        } else {
            loadNextUi();
        }
    }

    /**
     * Listeners are registered before the page's UI is built, and initialize is called last, so
     * the page can report its Next state or go back as soon as it initializes.
     */
    private void loadNextUi() {
        currentPage.getPage().registerNextDisabledListener(new ICallback<String>() {
            @Override
            public void callback(String arg) {
                topNavigation.updateNextState(arg);
            }
        });
        currentPage.getPage().registerBackListener(new ICallback<Integer>() {
            @Override
            public void callback(Integer arg) {
                if(pagesHistory.isEmpty()) {
                    // no backward navigation
                    return;
                }
                // Only null or 0 pops a page; other values, and an empty history, leave the wizard
                // on the current page.
                if(arg==null || arg==0) {
                    final ConfiguredWizardPage backPage = pagesHistory.remove(pagesHistory.size()-1);
                    loadPageContent(backPage, false);
                }
            }
        });

        final SharedWidget<?> ui = currentPage.getPage().getUiProxy(uiContext);
        
        // The UI proxy must be a ClientWidget; any other SharedWidget throws a ClassCastException
        // here.
        final Widget gwtWidget = ((ClientWidget) ui).getGwtWidget();
        gwtWidget.setWidth("100%");
        mainContent.setContent(new HTMLJsGwtWidget(gwtWidget));
        mainContent.setCssClass("cydevia-reqif-screen-wizard-panel");
        
        currentPage.getPage().initialize();
    }

    /**
     * Moves back to the first step with a negative count: from index 2, a count of -2 lands on
     * index 0. On the first step the count is 0 and nothing happens. The history is cleared first,
     * but the page being left is then pushed onto it.
     */
    public void reset() {
        pagesHistory.clear();
        final int currentIndex = steps.asList().indexOf(currentPage);
        loadPageContent(-currentIndex);
    }

    /**
     * The cancel callback runs only if the current page passes true; with no current page, nothing
     * is called.
     */
    public void cancel() {
        pagesHistory.clear();
        if(currentPage!=null) {
            currentPage.getPage().cancel(new ICallback<Boolean>() {
                @Override
                public void callback(Boolean propagate) {
                    if(propagate) {
                        cancelCallback.callback(FullscreenWizard.this);
                    }
                }
            });
        }
    }
    
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Returns true only when the wizard is not completed and the user confirms discarding, in
     * which case cancel runs. A completed wizard returns false without prompting.
     */
    private boolean cancelWithPrompt() {
        if (areThereUnsavedChanges()) {
            if (JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
                cancel();
                return true;
            }
            return false;
        }
        return false;
    }
    
    @Override
    public boolean areThereUnsavedChanges() {
        return !completed;
    }

    /**
     * A confirmed discard also sets navigatingAway, so any page callbacks still pending can no
     * longer move the wizard.
     */
    @Override
    public boolean checkDiscardChanges() {
        final boolean result = cancelWithPrompt();
        if (result) {
            navigatingAway = true;
        }
        return result;
    }
}
