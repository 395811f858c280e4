/*
 * Builds the toolbar for a document view that is pinned to a baseline, shows a historical
 * revision, is filtered by a query, or none of these, and fillToolbar picks exactly one layout per
 * view. Every layout assigns the operations button, and both unsaved-changes checks delegate to
 * it. The filtering layouts add a bubble query panel inside a focus panel. The filter button, the
 * Enter key and executeFilter all set the navigation helper's query, and the close-filter button
 * sets it to null.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.tracker.query.BubblePanel;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.BubblePanelImpl;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QueryWarningButtonWithDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleReadOnlyToolbar extends DleToolbarBase {

    /**
     * Set only when the filtering widgets are added; it stays null otherwise, and sizeChanged
     * checks for that.
     */
    private BubblePanelImpl bubblePanel;
    private DleOperationsButton dleOperationsButton;
    /**
     * Created on the bubble panel's first request for its trailing widgets and reused after that.
     */
    private QueryWarningButtonWithDialog warningButton;

    public DleReadOnlyToolbar(@NotNull DleModel model) {
        super(model);
    }

    @Override
    protected void fillToolbar() {
        if (context.baselineRevision() != null) {
            fillForBaseline();
        } else if (model.getDocumentReference().requestedRevision() != null) {
            fillForHistorical();
        } else if (isQuery()) {
            fillForFiltered();
        } else {
            // Default layout when no revision or query applies; it still offers save, operations
            // and undo/redo.
            addSwitchToDefaultLanguage();
            addSave();
            dleOperationsButton = new DleOperationsButton(model, true);
            addGroupOfItems(dleOperationsButton);
            addUndoRedo();
            // A null language means the default language, and the comment button is only offered
            // there.
            if (model.getNavigationHelper().getLanguage() == null) {
                addSeparator();
                addGroupOfItems(createCommentButton());
            }
            addExpandableArea();
            addCommonRightWidgets();
            addItem(new DleRefreshButton(model));
        }

    }

    /**
     * Reports filtered whenever the navigation helper holds a query, whichever layout was built.
     */
    @Override
    public boolean isFiltered() {
        return isQuery();
    }

    /**
     * With a query, the close-filter button comes first and fillCommonWithRevision then adds the
     * filtering widgets too; without a query only the expandable area follows.
     */
    private void fillForBaseline() {
        if (isQuery()) {
            addCloseFilterButton();
        }
        addGroupOfItems(dleOperationsButton = new DleOperationsButton(model, false));

        fillCommonWithRevision();
    }

    private void fillForHistorical() {
        // The current-revision button appears only when the navigation helper allows it. Unlike
        // the baseline layout, no close-filter button is added here even when a query is active.
        if (model.getNavigationHelper().isShowCurrentRevisionPossible()) {
            addCurrentRevisionButton();
        }
        addGroupOfItems(dleOperationsButton = new DleOperationsButton(model, false));
        addRevisionLabel();
        fillCommonWithRevision();
    }

    /**
     * Shared tail of the baseline and historical layouts: when a query is active, the filtering
     * widgets take the place of the expandable area.
     */
    private void fillCommonWithRevision() {
        if (isQuery()) {
            addFilteringWidgets();
        } else {
            addExpandableArea();
        }

        addCommonRightWidgets();
    }

    /**
     * True exactly when the navigation helper returns a non-null query.
     */
    private boolean isQuery() {
        if (model.getNavigationHelper().getQuery() != null) {
            return true;
        }

        return false;
    }

    private void addRevisionLabel() {
        // The requested revision gets a leading '#' inside a bold-styled span, so revision 42
        // becomes #42 in bold. That string is the single argument of the localized message, which
        // is rendered as an HTML label.
        String revisionString = (new StringBuilder("<span style='font-weight:bold;'>#")).append(model.getDocumentReference().requestedRevision()).append("</span>").toString();
        String label = context.localization().
            getString("form.documentsAndWiki.label.showingRevision", new String [] { revisionString });
        addWidget(false, context.create().simple().htmlLabel(label).setStylePrimaryName("cydevia-dle-toolbar-Label"));
    }

    private void fillForFiltered() {
        addCloseFilterButton();
        addSave();
        addGroupOfItems(dleOperationsButton = new DleOperationsButton(model, false));
        addUndoRedo();
        addFilteringWidgets();

        addCommonRightWidgets();
    }

    private void addFilteringWidgets() {
        addSeparator();
        addFilterLabel();
        addBubblePanel();
        addFilterButton();
        addPadding();
    }

    private void addCurrentRevisionButton() {
        addWidget(false, context.create().
            button().tableBased().setIcon("/cydevia/ria/images/control/arrow_left.gif").setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel").
            addStyleName("cydevia-dle-toolbar-CurrentRevisionButton").
            setLabel(context.localization().getString("form.documentsAndWiki.button.currentRevision")).
            setTitle(context.localization().getString("form.documentsAndWiki.tooltip.showCurrentRevisionDetail")).
                addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        model.getNavigationHelper().navigateToCurrentRevision();
                    }
                }));
    }

    private void addCloseFilterButton() {
        addWidget(false,
            context.create()
                .button()
                .tableBased()
                .setIcon("/cydevia/ria/images/control/arrow_left.gif").setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel")
                .setLabel(context.localization().getString("richtext.filtering.back"))
                .setTitle(context.localization().getString("richtext.filtering.backTooltip"))
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // A null query is what isQuery and isFiltered treat as no filter.
                        model.getNavigationHelper().setQuery(null);
                    }
                })
        );
    }

    private void addFilterLabel() {
        String label = context.localization().getString("form.documentsAndWiki.label.filterWorkItems") + context.localization().getString("definition.colon");
        addWidget(false, context.create().simple().label(label).setStylePrimaryName("cydevia-dle-toolbar-Label"));
    }

    private void addBubblePanel() {
        // The anonymous subclass places the warning button after the query input. It creates the
        // button on the first call, so later calls and showResetQuery share one instance.
        bubblePanel =
            new BubblePanelImpl(new BubbleSelectorImpl(), false) {
                @Override
                @NotNull
                protected ImmutableStrictList<SharedWidget> getWidgetsAfterInput(@NotNull UiContext context) {
                    if (warningButton == null) {
                        warningButton = new QueryWarningButtonWithDialog();
                    }
                    return new ImmutableStrictList<>(warningButton.getUiProxy(context));
                }
            };
        SharedWidget<?> widget = bubblePanel.getUiProxy(context).addStyleName("cydevia-dle-toolbar-BubblePanel");
        // Wrapping the panel in a focus panel gives a key-down target for Enter and a client width
        // for laying out the bubbles.
        SharedFocusPanel focusPanel = context.create().
            composite().
            focusPanel().
            setContent(widget);
        addFilterKeyDownHandler(focusPanel);
        addContainerWidthProvider(focusPanel);
        addWidget(true, focusPanel);

        // Must run after bubblePanel is assigned above, because it writes the scope and the
        // current query into that field.
        initializeBubblePanel();
    }

    private void addFilterKeyDownHandler(@NotNull SharedFocusPanel focusPanel) {
        focusPanel.addKeyDownHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (event != null && event.isKey().enter()) {
                    executeFilter();
                }
            }
        });
    }

    private void addContainerWidthProvider(@NotNull SharedFocusPanel focusPanel) {
        bubblePanel.setContainerWidthProvider(new BubblePanel.ContainerWidth() {
            @Override
            public int getWidth() {
                // The width is read on each call, so it follows later resizes of the focus panel.
                return focusPanel.getClientWidth();
            }
        });
    }

    private void initializeBubblePanel() {
        // This local BubbleQueryContext shadows the inherited context field for the rest of the
        // method.
        BubbleQueryContext context = new BubbleQueryContext();
        context.setScope(model.getMediator().getScope());
        bubblePanel.setQueryContext(context);
        // Seeds the panel with the query that is already active, so a rebuilt filtered toolbar
        // shows the current filter.
        bubblePanel.setParserRequest(new BubbleParserRequest().setQuery(model.getNavigationHelper().getQuery()));
    }

    private void addFilterButton() {
        addWidget(false,
            context.create()
                .button()
                .tableBased()
                .setIcon("/cydevia/ria/images/control/filtericon.gif")
                .setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel")
                .setLabel(context.localization().getString("richtext.filtering.button"))
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        executeFilter();
                    }
                })
        );
    }

    private void executeFilter() {
        // Applies the query as edited in the bubble panel; this is only reachable once
        // addBubblePanel has assigned bubblePanel.
        executeFilter(bubblePanel.getQuery());
    }

    /**
     * Any query, including null to clear the filter, goes straight to the navigation helper.
     */
    public void executeFilter(@Nullable String query) {
        model.getNavigationHelper().setQuery(query);
    }

    @Override
    public void sizeChanged() {
        // No bubble panel exists outside the filtering layouts, so a resize then does nothing.
        if (bubblePanel != null) {
            bubblePanel.updateBubbleWidth();
            bubblePanel.closeBubblesList();
        }
    }

    @Override
    public boolean areThereUnsavedChanges() {
        // Every branch of fillToolbar assigns dleOperationsButton, so this check relies on the
        // toolbar having been filled first.
        return dleOperationsButton.areThereUnsavedChanges();
    }

    @Override
    public boolean areThereChangesForSave() {
        return dleOperationsButton.areThereChangesForSave();
    }

    /**
     * Does nothing until the bubble panel has created the warning button.
     */
    public void showResetQuery(
        @Nullable QPBlockBubbleWI.ResetQueryContext propertyContext,
        @NotNull QueryWarningButtonWithDialog.DefaultQueryData defaultQuery
    ) {
        if (warningButton != null) {
            warningButton.showWarningButton(propertyContext, defaultQuery);
        }
    }
}
