/*
 * Wraps a shared bubble query panel in a toolbar row and turns its query into a parenthesized
 * clause, URL parameters and a query context built from the current navigation page and scope. The
 * constructor builds the panel with a selector whose prototype comes from the subclass. It then
 * wraps the panel's GWT widget and can add a scope combo with a splitter, plus a search button.
 * Those extra widgets are tracked so that getWidth can subtract their widths from the parent's
 * client width. setScope and changes in the scope combo both rebuild the query context, and a
 * combo change also re-parses the current query. While registered, the row listens for
 * "filterByPlan" messages and filters the panel by the plan it receives.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.BubblePanel;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.BubbleSelector;
import com.cydevia.alm.shared.tracker.query.impl.BubblePanelImpl;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorImpl;
import com.cydevia.alm.shared.tracker.query.impl.FilterBubblePanelByPlan;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JWidget;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarContainer;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractQPBlockBubble extends ToolbarContainer implements IQPBlock, BubblePanel.ContainerWidth {

    /**
     * Every URL parameter key read or written here starts with this prefix, so prefix "x" gives
     * the key "xquery". A null constructor argument keeps it empty.
     */
    @NotNull
    protected String paramPrefix = "";

    private IScope scope;
    /**
     * When true, updateQueryContext leaves the cloned context's control key as it was instead of
     * deriving it from the navigation path.
     */
    private boolean ignoreTypeFromNavigation;
    @NotNull
    protected final BubblePanelImpl bubblePanel;
    /**
     * Set by initBubblePanel, which the constructor must call before it wraps this proxy's GWT
     * widget in the container.
     */
    private ClientWidget<?> uiProxy;
    @NotNull
    private HTMLJsGwtWidget container;
    /**
     * Null unless showUpperLevels was true, and every use here checks for null first.
     */
    protected QPComponentBubbleScope scopeSelector;
    private HTMLContainer splitter;
    /**
     * Raised around code-driven combo updates so the combo listener neither rebuilds the context
     * nor re-parses the query.
     */
    protected boolean ignoreScopeChanges;
    /**
     * Widgets sharing the row with the panel; getWidth subtracts their rendered widths.
     */
    private final ArrayList<JWidget> additionalWidgets = new ArrayList<>();
    @Nullable
    private JSClientMessageHandler.ISubscriber<SharedPlanItem> subscriber;

    /**
     * The first navigation path segment that marks this block's own page. Like getPrototype, it is
     * called during this constructor, so overrides must not rely on subclass fields.
     */
    protected abstract @NotNull String getUrlPart();

    protected abstract @NotNull PrototypeEnum getPrototype();

    public AbstractQPBlockBubble(@Nullable String paramPrefix, @Nullable ToolbarMergedButton searchButton, @Nullable Runnable searchTrigger, boolean showUpperLevels, boolean showSaveAsDefault) {
        if (paramPrefix != null) {
            this.paramPrefix = paramPrefix;
        }
        // The anonymous subclass forwards to getWidgetsAfterInputImpl, so subclasses can place
        // widgets after the input without subclassing the panel.
        this.bubblePanel = new BubblePanelImpl(createBubbleSelector(), showSaveAsDefault) {
            @Override
            protected @NotNull ImmutableStrictList<SharedWidget> getWidgetsAfterInput(@NotNull UiContext context) {
                return AbstractQPBlockBubble.this.getWidgetsAfterInputImpl(context);
            }
        };
        // Must come before the container is built, because it assigns uiProxy.
        initBubblePanel(searchTrigger);
        this.container = new HTMLJsGwtWidget(this.uiProxy.getGwtWidget());
        this.container.setCssClass("cydevia-QP-BubblePanel-wrapper");
        this.addControlFullWidth(this.container);
        if (showUpperLevels) {
            createScopeSelector();
        }
        if (searchButton != null) {
            additionalWidgets.add(searchButton);
            this.addControl(searchButton);
        }
    }

    /**
     * Default hook: no widgets after the input.
     */
    protected @NotNull ImmutableStrictList<SharedWidget> getWidgetsAfterInputImpl(@NotNull UiContext context) {
        return ImmutableStrictList.EMPTY;
    }

    private @NotNull BubbleSelector createBubbleSelector() {
        BubbleSelectorImpl result = new BubbleSelectorImpl();
        BubbleQueryContext queryContext = new BubbleQueryContext();
        queryContext.setPrototype(ObjectUtils.notNull(getPrototype().oldApiPrototype()));
        result.setQueryContext(queryContext);
        return result;
    }

    @Override
    public void sizeChanged() {
        super.sizeChanged();
        if (this.bubblePanel != null) {
            this.bubblePanel.updateBubbleWidth();
            this.bubblePanel.closeBubblesList();
        }
    }

    private void createScopeSelector() {
        // The splitter is added before the combo, so it sits between the panel and the combo.
        this.splitter = this.addSplitter();
        additionalWidgets.add(this.splitter);
        this.scopeSelector = new QPComponentBubbleScope(new JComboBox.Listener() {

            @Override
            public void selectionChanged() {
                if (AbstractQPBlockBubble.this.ignoreScopeChanges) {
                    return;
                }
                AbstractQPBlockBubble.this.updateQueryContext();
                // Re-parses the unchanged query text, so its bubbles are resolved again under the
                // newly selected scope.
                AbstractQPBlockBubble.this.bubblePanel.setParserRequest(new BubbleParserRequest().setQuery(AbstractQPBlockBubble.this.bubblePanel.getQuery()));
            }

            @Override
            public void openChanged() {
            }
        });
        this.addControl(this.scopeSelector);
        additionalWidgets.add(this.scopeSelector);
    }

    private void initBubblePanel(@Nullable final Runnable searchTrigger) {
        // The panel takes its available width from getWidth.
        this.bubblePanel.setContainerWidthProvider(this);
        if (searchTrigger != null) {
            // Without a trigger, no auto-search handler is installed.
            this.bubblePanel.setSearchAutoTrigger(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    searchTrigger.run();
                }
            });
        }
        this.uiProxy = (ClientWidget<?>) this.bubblePanel.getUiProxy(ClientUiContext.getInstance());
    }

    @Override
    public String constructQuery() {
        final String query = this.bubblePanel.getQuery();
        // A null, blank or whitespace-only query yields "". Otherwise "a AND b" becomes "(a AND
        // b)", so the clause can be joined with others safely.
        if (StringUtils.isEmptyTrimmed(query)) {
            return "";
        } else {
            return '(' + query + ')';
        }
    }

    /**
     * Hook for subclasses to return a request subtype filled from extra parameters. setParameters
     * sets the query afterwards.
     */
    protected @NotNull BubbleParserRequest createRequest(@Nullable Map<String, String> params) {
        return new BubbleParserRequest();
    }

    @Override
    public final void setParameters(final Map<String, String> params) {
        // With a null map, the fresh request is applied with no query set.
        BubbleParserRequest request = createRequest(params);
        if (params != null) {
            String query = params.get(this.paramPrefix + "query");
            if (query != null) {
                // The query value is unescaped before the panel parses it.
                query = JSContext.unescape(query);
            }
            request.setQuery(query);
        }
        this.bubblePanel.setParserRequest(request);
    }

    @Override
    public Map<String, String> getParameters() {
        final Map<String, String> result = new LinkedHashMap<String, String>();
        final String query = this.bubblePanel.getQuery();
        // A blank query is left out, so no empty key reaches the URL.
        if (!StringUtils.isEmptyTrimmed(query)) {
            result.put(this.paramPrefix + "query", query);
        }
        return result;
    }

    public @NotNull AbstractQPBlockBubble setIgnoreTypeFromNavigation(boolean ignoreTypeFromNavigation) {
        this.ignoreTypeFromNavigation = ignoreTypeFromNavigation;
        return this;
    }

    private void updateQueryContext() {
        // Works on a clone and installs it with setQueryContext instead of mutating the panel's
        // current context.
        BubbleQueryContext queryContext = this.bubblePanel.getQueryContext().myClone();
        if (!this.ignoreTypeFromNavigation) {
            String currentSecond = NavigationControler.getInstance().getCurrentPage().getPath();
            // Path "workitems/ABC" with URL part "workitems" gives control key "ABC". A path with
            // another first segment, or with no slash, gives null. "workitems/" gives "".
            if (currentSecond != null && currentSecond.contains("/") && getUrlPart().equals(currentSecond.substring(0, currentSecond.indexOf("/")))) {
                currentSecond = currentSecond.substring(currentSecond.indexOf("/") + 1);
            } else {
                currentSecond = null;
            }
            queryContext.setControlKey(currentSecond);
        }
        queryContext.setScope(getSelectedScope());
        this.bubblePanel.setQueryContext(queryContext);
    }

    @Override
    public void setScope(final IScope newScope) {
        this.scope = newScope;
        if (this.scopeSelector != null) {
            try {
                // The finally block clears the guard even if setting the scope throws, so later
                // user selections still reach the listener.
                this.ignoreScopeChanges = true;
                this.scopeSelector.setScope(this.scope);
            } finally {
                this.ignoreScopeChanges = false;
            }
            // Both the splitter and the combo are hidden for a repository-level scope.
            boolean visible = !isRepositoryScope();
            this.splitter.setVisible(visible);
            this.scopeSelector.setVisible(visible);
        }
        // Runs with or without a scope selector, so the panel always sees the new scope.
        updateQueryContext();
    }

    /**
     * A null scope counts as repository level. So does a scope with no project whose trimmed group
     * path is empty or "/". Group path "/a" does not count.
     */
    private boolean isRepositoryScope() {
        if (this.scope == null) {
            return true;
        }
        if (this.scope.getProjectId() != null) {
            return false;
        }
        String groupPath = StringUtils.getNotNullTrimmed(this.scope.getProjectGroupPath());
        if (!groupPath.isEmpty() && !"/".equals(groupPath)) {
            return false;
        }
        return true;
    }

    @Override
    public void setFilterWidth(final int width) {
        this.uiProxy.getGwtWidget().setWidth(width + "px");
    }

    @Override
    public void setFilterURLHashParam(String query) {
        // Replaces the panel content by parsing the given query string.
        this.bubblePanel.setParserRequest(new BubbleParserRequest().setQuery(query));
    }

    public String getQuery() {
        return this.bubblePanel.getQuery();
    }

    @Override
    public IScope getSelectedScope() {
        // Prefers the combo's selection and falls back to the scope last passed to setScope.
        return this.scopeSelector != null ? this.scopeSelector.getSelectedScope() : this.scope;
    }

    @Override
    public boolean isUpdatedQuery() {
        return false;
    }

    public void setFocus() {
        this.bubblePanel.setFocus();
    }

    @Override
    public int getWidth() {
        // Starts from 2 px; widgets whose DOM node is not an Element add nothing. For example, a
        // parent client width of 800 with combo 150, splitter 5 and button 40 gives 800 - 197 =
        // 603. A detached row gives 0.
        int additionalSize = 2;
        for (JWidget widget : this.additionalWidgets) {
            Node jdom = widget.getJDOM();
            if (jdom instanceof Element) {
                Element element = (Element) jdom;
                additionalSize += element.getOffsetWidth();
            }
        }
        if (this.getJDOM() != null && this.getJDOM().getParentElement() != null) {
            return this.getJDOM().getParentElement().getClientWidth() - additionalSize;
        }
        return 0;
    }

    @Override
    public void registered() {
        // The guard stops repeated registered calls from subscribing twice.
        if (this.subscriber == null) {
            this.subscriber = new JSClientMessageHandler.ISubscriber<SharedPlanItem>() {

                @Override
                public void message(final SharedPlanItem message) {
                    // Messages are ignored while the row is not registered with its parents.
                    if (message != null && AbstractQPBlockBubble.this.isRegisteredWithParents()) {
                        new FilterBubblePanelByPlan(AbstractQPBlockBubble.this.bubblePanel).filter(message);
                    }
                }
            };
            JSClientMessageHandler.getInstance().subscribe("filterByPlan", this.subscriber);
        }
    }

    @Override
    public void unregistered() {
        if (this.subscriber != null) {
            JSClientMessageHandler.getInstance().unsubscribe("filterByPlan", this.subscriber);
            // Cleared so that a later registered call subscribes again.
            this.subscriber = null;
        }
    }
}
