/*
 * Builds a horizontal toolbar of three buttons for a Lucene query editor: add opens a bubble
 * selector popup, clear removes all bubbles through the editor, and the middle button opens either
 * a saved-queries popup or, for editors that are not work items, a menu whose action converts the
 * query to text. Each popup is created on its first click, kept in a field, and every later click
 * toggles it shown or hidden next to its button. A bubble picked in the selector closes the popup,
 * is added to the editor's bubbles and triggers a search.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleSelector;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorImpl;
import com.cydevia.alm.shared.tracker.query.impl.NoSavedQueriesPopup;
import com.cydevia.alm.shared.tracker.query.impl.SavedQueriesPopup;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LuceneQueryEditorToolbar {

    public static final String ADD_ICON_URL = "/cydevia/ria/images/rpe/addBubble.png";

    public static final String CLEAR_ICON_URL = "/cydevia/ria/images/rpe/crossBlack.png";

    @NotNull
    private final LuceneQueryEditor queryEditor;

    @NotNull
    private final UiContext context;

    @NotNull
    final SharedPanel panel;

    @NotNull
    private final SharedButton addButton;

    @NotNull
    private final SharedButton clearButton;

    @NotNull
    private final SharedButton savedQueriesButton;

    @NotNull
    final BubbleSelector selector;

    /**
     * These three stay null until first use; showHideSelector, toggleSavedQueries and toggleMenu
     * build them on demand.
     */
    private SharedPopupPanel selectorPopup;
    private SavedQueriesPopup savedQueriesPopup;
    private SharedPopupPanel menuPopup;

    public LuceneQueryEditorToolbar(@NotNull LuceneQueryEditor queryEditor) {
        this.queryEditor = queryEditor;
        this.context = queryEditor.context;
        this.panel = context.create().composite().horizontalPanel();
        this.addButton = context.create().button().plain();
        this.clearButton = context.create().button().plain();
        this.savedQueriesButton = context.create().button().plain();
        // The selector gets the context here, while its UI proxy is only requested later when the
        // selector popup is first built.
        this.selector = new BubbleSelectorImpl();
        this.selector.setUiContext(context);
        init();
    }

    private void init() {
        addButton.setIcon(ADD_ICON_URL).setStylePrimaryName("cydevia-rpe-LuceneQueryEditor-addButton")
                .setTitle(context.localization().getString("bubblePanel.Bubbles.add.tooltip"))
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        showHideSelector();
                    }
                });
        clearButton.setIcon(CLEAR_ICON_URL).setStylePrimaryName("cydevia-rpe-LuceneQueryEditor-clearButton")
                .setTitle(context.localization().getString("bubblePanel.Bubbles.removeAll.tooltip"))
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        queryEditor.removeAll();
                    }
                });
        savedQueriesButton.setIcon("/cydevia/ria/images/rpe/savedQueries.png")
                .setStylePrimaryName("cydevia-rpe-LuceneQueryEditor-savedQueriesButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        toggleSavedQueries();
                    }
                });
        panel.setStylePrimaryName("cydevia-rpe-LuceneQueryEditor-toolbar");
        // The order of add calls sets the left-to-right order: add, saved queries, clear; only the
        // add button's cell gets its own style name.
        panel.add(addButton).setStyleNameFor(addButton, "cydevia-rpe-LuceneQueryEditor-addButtonCell");
        panel.add(savedQueriesButton);
        panel.add(clearButton);
    }

    private void showHideSelector() {
        if (selectorPopup == null) {
            selectorPopup = context.create().composite().popupPanel()
                    .setStylePrimaryName("cydevia-BubblePanel-BubbleSelector-Popup");
            // Making the add button an auto-hide partner leaves clicks on it to the toggle below
            // instead of auto-hide.
            selectorPopup.addAutoHidePartner(addButton);
            // The callback is installed once, together with the popup, and reused for every later
            // opening.
            setSelectorCallback();
            selectorPopup.setContent(selector.getUiProxy());
        }
        if (selectorPopup.isShown()) {
            selectorPopup.hide();
        } else {
            // The filter is reset on each show, so the selector opens without the previous search
            // text.
            selector.resetFilter();
            selectorPopup.showRelativeTo(addButton);
        }
    }

    private void setSelectorCallback() {
        selector.setCallback(new BubbleSelector.Callback() {

            @Override
            public void addBubble(@NotNull Bubble prototype, boolean isNew, boolean isRecent) {
                // The popup is hidden before the bubble is added; isNew is passed in the
                // replaceExisting slot of addFromSelector.
                close();
                queryEditor.bubbles.addFromSelector(prototype, isNew, isRecent);
                queryEditor.fireSearchTrigger();
            }

            @Override
            public void close() {
                selectorPopup.hide();
            }

        });
    }

    private void toggleSavedQueries() {
        // Editors that are not work items get the menu popup instead, and the saved-queries popup
        // is never built for them.
        if (!queryEditor.isWorkItem()) {
            toggleMenu();
            return;
        }

        if (savedQueriesPopup == null) {
            savedQueriesPopup = new SavedQueriesPopup(queryEditor, context, false);
            savedQueriesPopup.getUiProxy().addAutoHidePartner(savedQueriesButton);
        }
        if (savedQueriesPopup.getUiProxy().isShown()) {
            savedQueriesPopup.getUiProxy().hide();
        } else {
            savedQueriesPopup.getUiProxy().showRelativeTo(savedQueriesButton);
        }
    }

    private void toggleMenu() {
        if (menuPopup == null) {
            // Only the popup panel of the NoSavedQueriesPopup is kept; its Runnable converts the
            // editor's query to text when run.
            menuPopup = new NoSavedQueriesPopup(context, savedQueriesButton, (new Runnable() {
                @Override
                public void run() {
                    queryEditor.convertToText();
                }
            })).getPopupPanel();
        }
        if (menuPopup.isShown()) {
            menuPopup.hide();
        } else {
            menuPopup.showRelativeTo(savedQueriesButton);
        }
    }

    /**
     * The button shows the saved-queries tooltip only for work-item editors; otherwise its title
     * is set to null.
     */
    void updateMenuButtonTooltip() {
        savedQueriesButton.setTitle(queryEditor.isWorkItem()
                ? context.localization().getString("bubblePanel.Bubbles.savedQueries.tooltip") : null);
    }
}
