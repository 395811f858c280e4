/*
 * Builds a query editor widget made of removable bubbles plus a free-text input field, and
 * combines both into a single query string. getUiProxy builds the widget tree once and stores the
 * UiContext; every method that touches widgets depends on that first call. setParserRequest sends
 * a query to the server to be parsed. Until the reply arrives, getQuery returns the request's full
 * query; the reply then replaces the bubbles and input text. Adding a bubble from the selector
 * popup, pressing the clear button, and pressing Enter or Escape in the input all fire the search
 * trigger, which also refreshes the clear button's visibility.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubblePanel;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.BubbleParserResponse;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.BubbleSelector;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubblePanelImpl implements BubblePanel {

    public static final String ADD_ICON_URL = "/cydevia/ria/images/bubble_panel/addBubble.png";
    public static final String SELECTOR_POPUP_STYLE = "cydevia-BubblePanel-BubbleSelector-Popup";
    public static final String ADD_STYLE = "cydevia-BubblePanel-AddButton";
    public static final String INPUT_STYLE = "cydevia-BubblePanel-InputField";
    public static final String SAVED_QUERIES_BUTTON_STYLE = "cydevia-BubblePanel-SavedQueriesButton";
    public static final String CLEAR_BUTTON_STYLE = "cydevia-BubblePanel-ClearButton";

    /**
     * Owns the bubble list and its widgets; it gets this panel as a back-reference so it can call
     * into it.
     */
    private BubblePanelBubbles bubbles = new BubblePanelBubbles(this);

    /**
     * Non-null only between setParserRequest and the parse reply. While set, getQuery returns its
     * full query instead of reading the widgets.
     */
    private BubbleParserRequest parserRequest;
    private SharedEventHandler searchTrigger;
    private ContainerWidth provider;

    /**
     * Never null: the constructor falls back to a fresh context when the selector supplies none.
     */
    @NotNull
    private BubbleQueryContext queryContext;

    /**
     * Null until the first getUiProxy call, which stores the context used by every later widget
     * and service call.
     */
    UiContext context;
    private SharedPanel mainPanel;
    SharedRpcAwarePanel rpcPanel;
    private SharedPanel rightPanel;
    private SharedButton addButton;
    private SharedInput inputField;
    private SharedButton clearButton;
    private SharedButton savedQueriesButton;
    private SharedPopupPanel selectorPopup;
    private BubbleSelector selector;
    private SavedQueriesPopup savedQueriesPopup;
    private SharedPopupPanel menuPopup;
    /**
     * Passed to SavedQueriesPopup when that popup is first created; changing it later has no
     * effect on an existing popup.
     */
    private boolean showSaveAsDefault;

    public BubblePanelImpl(@NotNull BubbleSelector selector, boolean showSaveAsDefault) {
        this.selector = selector;
        // Starts from the selector's own context so that panel and selector begin with the same
        // instance; setQueryContext keeps them aligned afterwards.
        BubbleQueryContext predefinedContext = selector.getQueryContext();
        if (predefinedContext == null) {
            predefinedContext = new BubbleQueryContext();
        }
        this.queryContext = predefinedContext;
        this.showSaveAsDefault = showSaveAsDefault;
    }

    public void setContainerWidthProvider(@Nullable final ContainerWidth provider) {
        this.provider = provider;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // mainPanel doubles as the "already built" flag. Later calls return the same widget and
        // ignore the context they pass in.
        if (mainPanel == null) {
            this.context = context;
            selector.setUiContext(context);
            mainPanel = context
                .create()
                    .composite()
                        .horizontalPanel()
                .setStylePrimaryName("cydevia-BubblePanel");
            mainPanel.add(bubbles.createBubblesListButton(context));
            createRpcPanel();
            // The bubble widgets sit inside rpcPanel, which is the widget handed to the parse
            // callback in initBubbles.
            rpcPanel.setContent(bubbles.createPanel(context));
            createRightPanel();
        }
        return mainPanel;
    }

    /**
     * Needs getUiProxy to have run first, because it uses context, rpcPanel and inputField. The
     * reply replaces every bubble with the parsed ones, added with replaceExisting false. The
     * unparsed tail goes into the input. parserRequest is cleared so that getQuery reads the
     * widgets again, and then the search fires.
     */
    private void initBubbles() {
        context
            .service()
                .bubbleQuery()
                .parse(
                    queryContext,
                    parserRequest,
                    new RPCWidgetCallback<BubbleParserResponse>(null, rpcPanel, true) {

                        @Override
                        public void callback(BubbleParserResponse result) {
                            bubbles.removeAllBubbles();
                            for (final Bubble bubble : result.bubbles()) {
                                bubbles.add(bubble, false);
                            }
                            inputField.setValue(result.tail());
                            // Cleared before the search fires, so the triggered search reads the
                            // new bubbles rather than the request text.
                            parserRequest = null;
                            // The width update is scheduled instead of called inline, so it runs
                            // after this callback has returned.
                            context.browserProxy().scheduleTimeout(1, new Runnable() {

                                @Override
                                public void run() {
                                    bubbles.updateBubbleWidth();
                                }
                            });
                            fireSearchTrigger();
                        }
                    });
    }

    private void createRpcPanel() {
        mainPanel.add(rpcPanel = context.create().composite().rpcAwarePanel()
                .setPanelStyle(SharedRpcAwarePanelStyle.Small)
                .setStylePrimaryName("cydevia-BubblePanel-RPC-Wrapper"));
    }

    /**
     * The creation order fixes the left-to-right layout: add button, input, subclass widgets,
     * clear button, saved-queries button. The two 100% sizes let the right panel, and the input
     * inside it, take the remaining width.
     */
    private void createRightPanel() {
        rightPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-RightPanel");
        mainPanel.add(rightPanel);
        createAddButton();
        createInputField();
        addWidgetAfterInput();
        createClearButton();
        createSavedQueriesButton();
        mainPanel.setSize(rightPanel, "100%");
        rightPanel.setSize(inputField, "100%");
    }

    private void addWidgetAfterInput() {
        for (SharedWidget sharedWidget : getWidgetsAfterInput(context)) {
            rightPanel.add(sharedWidget);
        }
    }

    /**
     * Extension point for subclasses to insert widgets between the input and the clear button; by
     * default it adds nothing.
     */
    @NotNull
    protected ImmutableStrictList<SharedWidget> getWidgetsAfterInput(@NotNull final UiContext context) {
        return ImmutableStrictList.EMPTY;
    }

    private void createAddButton() {
        addButton = context
            .create()
                .button()
                    .plain()
                        .addClickHandler(new SharedEventHandler() {

                            @Override
                            public void handle(@Nullable SharedEvent event) {
                                toggleSelector();
                            }
                        })
                        .setIcon(ADD_ICON_URL)
                        .setStylePrimaryName(ADD_STYLE)
                        .setTitle(context.localization().getString("bubblePanel.Bubbles.add.tooltip"));
        rightPanel.add(addButton);
    }

    private void createInputField() {
        inputField = context
            .create()
                .input()
                    .plain()
                        .setStylePrimaryName(INPUT_STYLE)
                        .setChangeHandler(new SharedEventHandler() {

                            @Override
                            public void handle(@Nullable SharedEvent event) {
                                // Only Enter (13) and Escape (27) start a search; a null event or
                                // any other key is ignored.
                                if (event == null || (event.getKeyCode() != 13 && event.getKeyCode() != 27)) {
                                    return;
                                }
                                fireSearchTrigger();
                            }
                        })
                        .setValueChangeHandler(new SharedEventHandler() {

                            @Override
                            public void handle(@Nullable SharedEvent event) {
                                // A value change only refreshes the clear button; it does not
                                // start a search.
                                updateClearButtonVisibility();
                            }
                        })
                        .setTitle(context.localization().getString("bubblePanel.Bubbles.input.tooltip"));
        rightPanel.add(inputField);
    }

    private void createClearButton() {
        clearButton = context
            .create()
                .button()
                    .plain()
                        .setIcon("/cydevia/ria/images/bubble_panel/crossBlack.png")
                        .setStylePrimaryName(CLEAR_BUTTON_STYLE)
                        .addClickHandler(new SharedEventHandler() {

                            @Override
                            public void handle(@Nullable SharedEvent event) {
                                resetFilter();
                                fireSearchTrigger();
                            }
                        })
                        .setTitle(context.localization().getString("bubblePanel.Bubbles.removeAll.tooltip"));
        rightPanel.add(clearButton);
        // Sets the initial visibility here because inputField already exists by this point;
        // createInputField runs earlier in createRightPanel.
        updateClearButtonVisibility();
    }

    private void resetFilter() {
        bubbles.removeAllBubbles();
        inputField.setValue("");
    }

    private void updateClearButtonVisibility() {
        // clearButton is null until createClearButton runs, and the input's value-change handler
        // can call this method before then. The button shows when either the bubble query or the
        // input text is non-blank.
        if (clearButton != null) {
            clearButton.setVisible(!StringUtils.isEmptyTrimmed(getQuery()) || !StringUtils.isEmptyTrimmed(inputField.getValue()));
        }
    }

    private void createSavedQueriesButton() {
        savedQueriesButton = context
            .create()
                .button()
                    .plain()
                        .addClickHandler(new SharedEventHandler() {

                            @Override
                            public void handle(@Nullable SharedEvent event) {
                                toggleSavedQueries();
                            }
                        })
                        .setIcon("/cydevia/ria/images/bubble_panel/savedQueries.png")
                        .setStylePrimaryName(SAVED_QUERIES_BUTTON_STYLE)
                        .setTitle(context.localization().getString("bubblePanel.Bubbles.savedQueries.tooltip"));
        rightPanel.add(savedQueriesButton);
    }

    /**
     * Contexts that are not work-item prototypes get the small menu instead of saved queries. The
     * saved-queries popup is built once, on first use, and each click toggles it.
     */
    private void toggleSavedQueries() {
        if (!queryContext.isWorkItemPrototype()) {
            toggleMenu();
            return;
        }
        if (savedQueriesPopup == null) {
            savedQueriesPopup = new SavedQueriesPopup(this, context, showSaveAsDefault);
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
            // The menu's single action is to convert the bubbles into plain text.
            menuPopup = new NoSavedQueriesPopup(context, savedQueriesButton, new Runnable() {

                @Override
                public void run() {
                    convertToText();
                }
            }).getPopupPanel();
        }
        if (menuPopup.isShown()) {
            menuPopup.hide();
        } else {
            menuPopup.showRelativeTo(savedQueriesButton);
        }
    }

    /**
     * The popup, its callback and its content are set up once. Each time it opens, the selector's
     * filter is reset first.
     */
    private void toggleSelector() {
        if (selectorPopup == null) {
            selectorPopup = context
                .create()
                    .composite()
                        .popupPanel()
                            .setStylePrimaryName(SELECTOR_POPUP_STYLE);
            selectorPopup.addAutoHidePartner(addButton);
            setSelectorCallback();
            selectorPopup.setContent(selector.getUiProxy());
        }
        if (selectorPopup.isShown()) {
            selectorPopup.hide();
        } else {
            selector.resetFilter();
            selectorPopup.showRelativeTo(addButton);
        }
    }

    private void setSelectorCallback() {
        selector.setCallback(new BubbleSelector.Callback() {

            @Override
            public void addBubble(@NotNull Bubble bubble, boolean replaceExisting, boolean isRecent) {
                // The popup closes before the bubble is added, and the search then runs on the
                // updated bubbles.
                close();
                bubbles.addFromSelector(bubble, replaceExisting, isRecent);
                fireSearchTrigger();
            }

            @Override
            public void close() {
                selectorPopup.hide();
            }
        });
    }

    @Override
    @NotNull
    public String getQuery() {
        // While a parse is pending, this returns the request's text so callers do not see the
        // widgets' stale content.
        if (parserRequest != null) {
            return parserRequest.getFullQuery();
        }
        return getQuery(bubbles.getQueryForBubbles(), inputField.getValue());
    }

    /**
     * Examples with bubbles "A": custom " OR B " is trimmed to "OR B" and gives "(A) OR B"; "AND
     * B" gives "A AND B"; "B" gives "A AND (B)". A blank custom query returns queryForBubbles
     * unchanged, even when that is blank too.
     */
    @NotNull
    public static String getQuery(@NotNull final String queryForBubbles, @NotNull String customQuery) {
        if (StringUtils.isEmptyTrimmed(customQuery)) {
            return queryForBubbles;
        } else {
            customQuery = customQuery.trim();
        }
        if (StringUtils.isEmptyTrimmed(queryForBubbles)) {
            return getQueryWhenOnlyCustom(customQuery);
        } else {
            return getQueryWithBoth(queryForBubbles, customQuery);
        }
    }

    private static String getQueryWithBoth(@NotNull final String result, @NotNull final String customQuery) {
        if (customQuery.startsWith("OR")) {
            return new StringBuilder(String.valueOf('(')).append(result).append(") ").append(customQuery).toString();
        } else if (customQuery.startsWith("AND")) {
            return new StringBuilder(String.valueOf(result)).append(' ').append(customQuery).toString();
        } else {
            return new StringBuilder(String.valueOf(result)).append(" AND (").append(customQuery).append(')').toString();
        }
    }

    /**
     * With no bubble query to join to, a leading operator is dropped: "OR B" becomes "B" and "AND
     * B" becomes "B".
     */
    private static String getQueryWhenOnlyCustom(@NotNull String customQuery) {
        if (customQuery.startsWith("OR")) {
            customQuery = customQuery.substring("OR".length()).trim();
        } else if (customQuery.startsWith("AND")) {
            customQuery = customQuery.substring("AND".length()).trim();
        }
        return customQuery;
    }

    @NotNull
    public Bubble add(@NotNull Bubble bubble, boolean replaceExisting) {
        return bubbles.add(bubble, replaceExisting);
    }

    @Override
    public void remove(@NotNull Bubble bubble) {
        bubbles.remove(bubble);
    }

    /**
     * Starts the server parse at once, so it must be called after getUiProxy.
     */
    @Override
    public void setParserRequest(@NotNull BubbleParserRequest request) {
        parserRequest = request;
        initBubbles();
    }

    /**
     * Passes the new context to the selector and refreshes the saved-queries popup if it has been
     * created.
     */
    public void setQueryContext(@NotNull BubbleQueryContext context) {
        this.queryContext = context;
        selector.setQueryContext(context);
        if (savedQueriesPopup != null) {
            savedQueriesPopup.refreshView();
        }
    }

    @Override
    @NotNull
    public BubbleQueryContext getQueryContext() {
        return this.queryContext;
    }

    @Override
    public void setSearchAutoTrigger(@Nullable SharedEventHandler trigger) {
        searchTrigger = trigger;
    }

    @Override
    public void fireSearchTrigger() {
        // The trigger always receives a null event. The clear button is refreshed even when no
        // trigger is set.
        if (searchTrigger != null) {
            searchTrigger.handle(null);
        }
        updateClearButtonVisibility();
    }

    @Override
    public void rememberBubble(@NotNull final Bubble bubble) {
        if (selector != null) {
            selector.rememberBubble(bubble);
        }
    }

    public void setFocus() {
        if(inputField!=null) {
            inputField.setFocusLater();
        }
    }

    @Override
    public void updateBubbleWidth() {
        bubbles.updateBubbleWidth();
    }

    @Override
    public void closeBubblesList() {
        bubbles.closeBubblesList();
    }

    /**
     * Uses the provider when one is set. Otherwise it reads mainPanel, which exists only after
     * getUiProxy.
     */
    public int getWidth() {
        return provider != null ? provider.getWidth() : mainPanel.getClientWidth();
    }

    @Override
    public void convertToText() {
        // The query is captured before the bubbles are removed, because getQuery reads them. The
        // input then holds the whole combined query as text.
        final String query = getQuery();
        bubbles.removeAllBubbles();
        inputField.setValue(query);
    }

    /**
     * Searches this panel's bubbles first and falls back to the selector's elements; returns null
     * when neither has a match.
     */
    @Nullable
    public Bubble findBubbleForSameField(@NotNull final Bubble bubble) {
        Bubble foundBubble = bubbles.findBubbleForSameField(bubble);
        if(foundBubble==null) {
            foundBubble = selector.findBubbleForSameField(bubble);
        }
        return foundBubble;
    }

    void setFilterToBubble(@NotNull final Bubble bubble) {
        // Does nothing while the panel is detached. Otherwise it replaces the whole filter with
        // this one bubble and searches.
        if(!mainPanel.isAttached()) {
            return;
        }
        resetFilter();
        this.add(bubble, true);
        fireSearchTrigger();
    }

}
