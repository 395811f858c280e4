/*
 * Shows a dialog for choosing an object through a query. Builder-style setters fill one
 * ObjectPickerRequest, and show() opens the dialog and puts the visible query into the bubble
 * query panel. The search button or the bubble panel's auto trigger copies the current query into
 * the request and sends it to the universal service. Each result fills a lazy-loaded table. A
 * click in the table walks up the DOM to the first element with a data-path attribute, closes the
 * dialog and passes that path to the SelectionListener. prototype(...) must be set before show().
 */
package com.cydevia.alm.shared.widget.input.picker;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.BubblePanelImpl;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutDialog;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTable;
import com.cydevia.reina.web.js.util.IJSEventHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectPicker {
    
    /**
     * Style name of the search button.
     */
    public static final String searchButtonClass = "cydevia-rpe-ObjectPicker-searchButton";

    @NotNull
    private final UiContext context;
    @NotNull
    private final SelectionListener listener;
    /**
     * One mutable request reused for every search; executeSearch overwrites its visibleQuery each
     * time.
     */
    @NotNull
    private final ObjectPickerRequest request = new ObjectPickerRequest();
    @NotNull
    private final SharedDockLayoutDialog dialog;
    @NotNull
    private final SharedCompositePanel flowPanel;
    @NotNull
    private final SharedRpcAwarePanel rpcPanel;
    @NotNull
    private final BubblePanelImpl bubblePanel;
    /**
     * Null until the first search result arrives and replaced by each later result.
     */
    private LazyLoadedTable table;
    
    public ObjectPicker(@NotNull UiContext context, @NotNull SelectionListener listener) {
        this.context = context;
        this.listener = listener;
        dialog = context.create().composite().dockLayoutDialog(900, 600, true);
        flowPanel = context.create().composite().flowPanel();
        rpcPanel = context.create().composite().rpcAwarePanel();
        bubblePanel = new BubblePanelImpl(new BubbleSelectorImpl(), false);
        
        initBubblePanel();
        // initWidgets adds the top panel before rpcPanel, so the search bar sits above the
        // results.
        initWidgets();
    }
    
    private void initBubblePanel() {
        bubblePanel.setSearchAutoTrigger(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                executeSearch();
            }
        });
    }
    
    private void initWidgets() {
        initTopPanel();
        rpcPanel.setPanelBackground(SharedRpcAwarePanelBackground.White).setStylePrimaryName("cydevia-rpe-ObjectPicker-rpcPanel");
        flowPanel.add(rpcPanel);
        dialog.setHeaderHeight(30).setContent(flowPanel);
        addResizeHandler();
    }
    
    private void initTopPanel() {
        SharedCompositePanel topPanel = context.create().composite().flowPanel().setStylePrimaryName("cydevia-rpe-ObjectPicker-topPanel");
        SharedSimplePanel bubbleWrapper = context.create().composite().simplePanel()
                .setStylePrimaryName("cydevia-rpe-ObjectPicker-bubblePanelContainer")
                .setTitle(context.localization().getString("definition.search"));
        bubbleWrapper.setContent(bubblePanel.getUiProxy(context));
        topPanel.add(bubbleWrapper);
        topPanel.add(context.create().button().tableBased().setStylePrimaryName(searchButtonClass)
                .setIcon("/cydevia/ria/images/searchButtonIcon.png").addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        executeSearch();
                    }
                }));
        flowPanel.add(topPanel);
    }
    
    private void addResizeHandler() {
        dialog.setResizeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // A resize before any search has nothing to update; afterwards it only makes the
                // table rerun its scroll handling.
                if (table != null) {
                    table.handleScroll();
                }
            }
        });
    }

    @NotNull
    public final ObjectPicker prototype(@NotNull final PrototypeEnum value) {
        // Validated against selectTemplates before the defaults are applied. If
        // selectTemplates(true) was set earlier, a prototype other than TestRun or Plan throws
        // here.
        request.prototype = value;
        checkWithTemplate();
        ObjectPickerDefaults.set(request);
        return this;
    }

    @NotNull
    public final ObjectPicker visibleQuery(@Nullable final String value) {
        // Starting text for the bubble panel in show(); each search replaces it with the panel's
        // current query.
        request.visibleQuery = value;
        return this;
    }
    
    @NotNull
    public final ObjectPicker selectTemplates(final boolean value) {
        // Calling selectTemplates(true) before any prototype fails the check, because no prototype
        // is set yet.
        request.selectTemplates = value;
        checkWithTemplate();
        ObjectPickerDefaults.set(request);
        return this;
    }
    
    private void checkWithTemplate() {
        if (request.selectTemplates) {
            // Only TestRun and Plan prototypes allow selecting templates.
            StrictHashSet<PrototypeEnum> appropriate = new StrictHashSet<PrototypeEnum>(new PrototypeEnum[] { PrototypeEnum.TestRun, PrototypeEnum.Plan });
            if (!appropriate.contains(request.prototype)) {
                throw new IllegalArgumentException("SelectsTemplates is available just for Test Runs and Plans.");
            }
        }
    }

    @NotNull
    public final ObjectPicker hiddenQuery(@Nullable final String value) {
        // Stored only in the request and never put into the bubble panel, so the user does not see
        // it.
        request.hiddenQuery = value;
        return this;
    }

    
    @NotNull
    public final ObjectPicker columns(@NotNull final String... columns) {
        // Keeps the varargs array as it is given.
        request.columns = columns;
        return this;
    }

    @NotNull
    public final ObjectPicker sort(@Nullable final String value) {
        request.sort = value;
        return this;
    }

    @NotNull
    public final ObjectPicker title(@NotNull final String title) {
        dialog.title(title);
        return this;
    }

    /**
     * When everything is set, call this method.
     */
    public final void show(@Nullable final SharedWidget referenceWidget) {
        dialog.show(referenceWidget);
        
        BubbleQueryContext queryContext = new BubbleQueryContext();
        queryContext.setPrototype(ObjectUtils.notNull(request.prototype.oldApiPrototype()));
        bubblePanel.setQueryContext(queryContext);
        bubblePanel.setParserRequest(new BubbleParserRequest().setQuery(request.visibleQuery));
        bubblePanel.setFocus();
    }
    
    private void executeSearch() {
        // Copies the query typed so far into the request, so each search sends the latest text.
        request.visibleQuery = bubblePanel.getQuery();
        context.service().universalService().initialize(request, new RPCWidgetCallback<ObjectPickerRequest>(null, rpcPanel, true) {
            @Override
            public void callback(final ObjectPickerRequest result) {
                // Results that arrive after the dialog was closed are dropped.
                if (dialog.isShown()) {
                    searchResultReceived(result);
                }
            }
        });
    }
    
    protected void searchResultReceived(@NotNull final ObjectPickerRequest result) {
        // The table is built only when running as client code; otherwise a result changes nothing.
        if (GWT.isClient()) {
            table = new LazyLoadedTable(35, result.createLoader(context), true);
            table.addClickHandler(new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    handleClick(target);
                }
            });
            
            // Replaces whatever rpcPanel showed before, which includes the table from an earlier
            // search.
            rpcPanel.setContent(context.create().composite().j2js2SharedWidget(table)
                    .setStylePrimaryName("cydevia-rpe-ObjectPicker-wrapper"));
        }
    }
    
    /**
     * Example: clicking a span inside a row whose element has data-path "x". The span has no path,
     * so the loop moves up to the row, then closes the dialog and calls selected("x"). If no
     * element up to the body has a non-blank path, the click does nothing.
     */
    private void handleClick(@Nullable Node target) {
        while (target != null && target != Document.get().getBody()) {
            if (target instanceof Element) {
                Element element = (Element) target;
                String path = element.getAttribute("data-path");
                if (!StringUtils.isEmptyTrimmed(path)) {
                    dialog.close();
                    listener.selected(path);
                    return;
                }
            }
            target = target.getParentNode();
        }
    }

    /**
     * Receives the data-path value of the clicked table element once the dialog has closed.
     */
    public interface SelectionListener {
        void selected(@NotNull String uri);
    }
}
