/*
 * Builds the toolbar-style query panel that sits above a table: a div holding a one-row table
 * whose cells subclasses fill through the render helpers, between renderContainerStart and
 * renderContainerEnd. Searching always goes through fireSearchCallback, which is reached from the
 * search buttons, the refresh popup button, the Enter key and setParameters. fireSearchCallback
 * asks checkDiscardChanges first, then runs the search callback and then the optional parameters
 * callback. setParameters compares the scope, page path and getParameters() before and after a
 * navigation change to decide whether to search again. sizeChanged can also force the rendered
 * widths to follow the parent's width.
 */
package com.cydevia.portal.js.viewers.querypanel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.js.internal.querypanel.IActionExecuter;
import com.cydevia.alm.tracker.web.js.internal.querypanel.IQPComponent;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.js.viewers.treetable.ResultCountRow;
import com.cydevia.portal.js.widgets.ContextHelpIcon;
import com.cydevia.portal.js.widgets.ContextHelpMenuItem;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuSplitter;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractQueryPanel extends HTMLJsContainerWidget implements INavigationAwareWidget, SearchPanel {

    /**
     * Fixed DOM id given to the panel's outer div, so every render uses the same id.
     */
    private static final String UI_QUERY_PANEL_TOOLBAR = "_ui_query_panel_toolbar";
    /**
     * Created and injected on the first css() call and shared by all panels after that.
     */
    private static CssBundle CSSB;
    /**
     * Cached outer div: it is cleared on each render and looked up again by id in getJDOM.
     */
    private DivElement container;
    private String containerId;

    /**
     * Lazily creates the bundle and injects its stylesheet once, so every render helper can call
     * css() without setup.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected IJSCallback searchCallback;
    protected ToolbarButton searchButton;
    private IJSCallback parametersCallback;
    /**
     * Stays true until the first search that setParameters triggers, which forces a search on the
     * first navigation even when nothing changed.
     */
    protected boolean firstTime = true;
    private ITableAndQP.ICreateCallback createCallback;
    /**
     * When false, setParameters skips one search unless the page path changed, then sets it back
     * to true.
     */
    protected boolean wantSearch = true;
    protected ContextHelpIcon helpIcon;
    /**
     * Path of the current navigation page, compared in setParameters to detect a page change.
     */
    protected String pagePath;
    protected IScope scope;

    protected boolean useRecalculationHack;
    protected IActionExecuter actionExecuter;

    private ToolbarPopupButton multiActionButton;

    protected ToolbarMergedButton searchButtonMerged;

    protected ResultCountRow resultCountRow;

    /**
     * Calls overridable methods (getSearchButtonLabel, supportTableCustomization,
     * getHelpContextId, isLayoutSwitchingSupported) during construction, so overrides run before
     * any subclass fields are set and must not depend on them.
     */
    public AbstractQueryPanel(boolean useRecalculationHack) {
        this.useRecalculationHack = useRecalculationHack;
        searchButton = new ToolbarButton(getSearchButtonLabel(), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                fireSearchCallback();
            }
        }, false);
        searchButtonMerged = new SearchQueryButton(getSearchButtonLabel(), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                fireSearchCallback();
            }
        }, false);
        createMultiActionButton();
        // The plain search button shows the icon only when there is no label text; with a label it
        // shows text alone.
        searchButton.setIconUrl(getSearchButtonLabel() == null ? "/cydevia/ria/images/searchButtonIcon.png" : null);
        registerChild(searchButton);
        // Records the starting page path so the first setParameters call can tell whether the page
        // changed.
        pagePath = NavigationControler.getInstance().getCurrentPage().getPath();
    }

    public interface CSS extends CssResource {

        String CellFree();

        String Cell();

        String ToolbarSplitter();

        String SearchButton();

        String CellSearchButtonIE();

        String BlankCell();

        String IconCell();

    }

    protected interface CssBundle extends ClientBundle {

        @Source("AbstractQueryPanel.css")
        CSS css();
    }

    /**
     * Menu entry that asks for a vertical or horizontal layout by publishing
     * "attempt_layout_change" with the chosen flag, leaving the change itself to whoever listens
     * for that message.
     */
    private static class LayoutSwitcherContextMenuItem extends ContextMenuItem {

        private static final String ICON_URL_VERTICAL = "/cydevia/ria/images/table/vertical.png";
        private static final String ICON_URL_HORIZONTAL = "/cydevia/ria/images/table/horizontal.png";

        private static ContextMenuItem create(boolean vertical) {
            String title = vertical ? Localization
                    .getString("form.query.verticalLayout.tooltip") : Localization
                    .getString("form.query.horizontalLayout.tooltip");
            String url = vertical ? ICON_URL_VERTICAL : ICON_URL_HORIZONTAL;
            return new LayoutSwitcherContextMenuItem(title, url, vertical);
        }

        private LayoutSwitcherContextMenuItem(String title, String url, final boolean vertical) {
            super(title, url, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    JSClientMessageHandler.getInstance().publish("attempt_layout_change", vertical);
                }
            });
        }
    }

    /**
     * Builds the popup button whose main click refreshes (fires the search), with a menu of
     * optional table customization, the help entry and, when supported, a splitter and then the
     * horizontal and vertical layout items in that order.
     */
    public void createMultiActionButton() {
        ArrayList<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        if (supportTableCustomization()) {
            items.add(new ContextMenuItem(Localization.getString("form.query.customizeTable.tooltip"),
                    "/cydevia/ria/images/control/customize_qp.gif", null, new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node target) {
                            // actionExecuter must be set through setActionExecuter before this
                            // item is clicked, since it is dereferenced here without a check.
                            actionExecuter.executeCustomizeTableAction();
                        }
                    }));
        }
        items.add(new ContextHelpMenuItem(getHelpContextId()));
        if (isLayoutSwitchingSupported()) {
            items.add(new ContextMenuSplitter());
            items.add(LayoutSwitcherContextMenuItem.create(false));
            items.add(LayoutSwitcherContextMenuItem.create(true));
        }
        multiActionButton = new ToolbarPopupButton(null, "/cydevia/ria/images/actions/refreshBtn.png", Localization.getString("form.button.refresh.label"), items,  new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                fireSearchCallback();
            }
        });
        registerChild(multiActionButton);
    }

    public boolean isLayoutSwitchingSupported() {
        return false;
    }

    protected String getSearchButtonLabel() {
        return Localization.getString("definition.search");
    }

    protected boolean supportTableCustomization() {
        return false;
    }

    protected String getHelpContextId() {
        return "null";
    }

    protected boolean isHelpIconDark() {
        return false;
    }

    /**
     * Final so that the cached lookup by containerId is the only way the panel's element is
     * resolved.
     */
    @Override
    public final Element getJDOM() {
        if (container == null) {
            container = (DivElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    /**
     * Opens div > table > tr; the caller must add td cells and finish with renderContainerEnd so
     * the markup is balanced.
     */
    protected void renderContainerStart(IHTMLJsBuilder builder, String customCssClass) {
        // Drops the cached element so getJDOM finds the newly rendered div instead of the old
        // detached one.
        container = null;

        List<HandlerReference> handlers = new ArrayList<HandlerReference>();
        // The keypress handler is attached to the table, so pressing a key in any input inside the
        // panel reaches handleKeyPress.
        handlers.add(registerEventHandler(com.google.gwt.dom.client.BrowserEvents.KEYPRESS, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleKeyPress(event);
            }
        }, false));

        containerId = UI_QUERY_PANEL_TOOLBAR;

        builder.appendElementStart("div", customCssClass == null ? JSToolbar.css().CssNoBackground() : customCssClass,
                null, new StringBuilder("id=\"").append(containerId).append("\"").toString());

        builder.appendTable("0", "2", "cydevia-JSToolbar-Table", //$NON-NLS-1$
                "width:100%;height:100%", true, handlers); //$NON-NLS-1$
        builder.appendElementStart("tr", null, null, null); //$NON-NLS-1$
    }

    /**
     * Key code 13 (Enter) starts a search; other keys are ignored.
     */
    protected void handleKeyPress(Event event) {
        if (13 == event.getKeyCode()) {
            fireSearchCallback();
        }
    }

    /**
     * Closes the current row and opens a new one, returning the new row's id from the builder so
     * the caller can find it later.
     */
    protected String renderContainerNewRow(IHTMLJsBuilder builder) {
        builder.appendElementEnd("tr");
        return builder.appendElementStart("tr", null, null, null, true, null);
    }

    protected String renderContainerNewRow(IHTMLJsBuilder builder, String className, String style) {
        builder.appendElementEnd("tr");
        return builder.appendElementStart("tr", className, style, null, true, null);
    }

    /**
     * Closes the row, the table and the div opened by renderContainerStart.
     */
    protected void renderContainerEnd(IHTMLJsBuilder builder) {
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");
    }

    /**
     * Returns the id of the generated cell so the caller can find it in the DOM after rendering.
     */
    protected String renderTextCell(IHTMLJsBuilder builder, String text) {
        String id = builder.appendElementStart("td", css().Cell(), null, null, true, null);
        builder.appendText(text);
        builder.appendElementEnd("td");

        return id;
    }

    protected String renderSplitter(IHTMLJsBuilder builder) {
        String elementId = builder.appendElementStart("td", css().Cell(), null, null, true, null);
        renderSplitterImage(builder);
        builder.appendElementEnd("td");
        return elementId;
    }

    protected void renderSplitterImage(IHTMLJsBuilder builder) {
        new ToolbarSplitter().render(builder);
    }

    protected String renderQPComponent(IHTMLJsBuilder builder, IQPComponent component) {
        String id = builder.appendElementStart("td", css().Cell(), null, null, true, null);
        component.render(builder);
        builder.appendElementEnd("td");
        return id;
    }

    /**
     * Renders nothing when no result count row has been set.
     */
    protected void renderResultRow(IHTMLJsBuilder builder) {
        if (resultCountRow != null) {
            builder.appendElementStart("td", css().Cell(), null, "valign=\"middle\"");
            resultCountRow.renderForPanel(builder);
            builder.appendElementEnd("td");
        }
    }

    /**
     * Cell that keeps a fixed 38px gap, held open by a non-breaking space in a div of the same
     * width.
     */
    protected void renderBlankSpace(IHTMLJsBuilder builder) {
        builder.appendElementStart("td", css().Cell(), "width:38px;", "valign=\"middle\"");
        builder.appendElementStart("div", null, "width:38px;", null);
        builder.appendHTML("&nbsp;");
        builder.appendElementEnd("div");
        builder.appendElementEnd("td");
    }

    /**
     * The span is written as a string attribute, e.g. colSpan 3 becomes "3".
     */
    protected void renderQPComponentWithColSpan(IHTMLJsBuilder builder, IQPComponent component, int colSpan) {
        builder.appendCellStart(new StringBuilder().append(colSpan).toString(),
                null, null, null, css().Cell(), null);

        component.render(builder);

        builder.appendElementEnd("td");
    }

    protected void renderSearchButton(@NotNull IHTMLJsBuilder builder) {
        builder.appendElementStart("td", getSearchButtonClass(), null, null);
        searchButton.render(builder);
        builder.appendElementEnd("td");
    }

    protected void renderMultiActionButton(IHTMLJsBuilder builder) {
        builder.appendElementStart("td", css().IconCell(), null, null);
        multiActionButton.render(builder);
        builder.appendElementEnd("td");
    }

    protected String getSearchButtonClass() {
        return css().Cell();
    }

    /**
     * Cell at 100% width that takes the leftover row width, pushing any later cells to the right
     * edge.
     */
    protected void renderFreeCell(IHTMLJsBuilder builder) {
        builder.appendElementStart("td", css().Cell(), "width:100%", null); //$NON-NLS-1$
        builder.appendHTML("&nbsp;"); //$NON-NLS-1$
        builder.appendElementEnd("td"); //$NON-NLS-1$
    }

    protected void renderWidget(IHTMLJsWidget widget, IHTMLJsBuilder builder) {
        builder.appendElementStart("td", css().Cell(), null, null); //$NON-NLS-1$
        widget.render(builder);
        builder.appendElementEnd("td"); //$NON-NLS-1$
    }

    protected void renderWidgetFullWidth(IHTMLJsWidget widget, IHTMLJsBuilder builder) {
        builder.appendElementStart("td", css().Cell(), "width:100%", null); //$NON-NLS-1$
        widget.render(builder);
        builder.appendElementEnd("td"); //$NON-NLS-1$
    }

    public void setSearchCallback(IJSCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    /**
     * Stops without searching when checkDiscardChanges returns false; searchCallback must already
     * be set, and the parameters callback runs only after the search callback.
     */
    @Override
    public void fireSearchCallback() {
        if (!checkDiscardChanges()) {
            return;
        }
        searchCallback.callBack();

        if (parametersCallback != null) {
            parametersCallback.callBack();
        }
    }

    @Override
    public final void setParametersChangedCallback(IJSCallback parametersCallback) {
        this.parametersCallback = parametersCallback;
    }

    @Override
    public boolean checkDiscardChanges() {
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return false;
    }

    /**
     * Returns null while no scope has been set.
     */
    public final String getProjectId() {
        return scope != null ? scope.getProjectId() : null;
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        IScope oldScope = this.scope;
        IScope newScope = context.getScope();
        setScope(newScope);

        String oldPath = pagePath;
        pagePath = NavigationControler.getInstance().getCurrentPage().getPath();

        // The before/after maps come from getParameters, so they only differ if setParameters2
        // changes what getParameters reports.
        Map<String, String> oldParams = getParameters();
        setParameters2(parameters);
        Map<String, String> newParams = getParameters();

        if ((wantSearch && (firstTime
                || !newParams.equals(oldParams) || !JSSharedUtil.areEqual(oldScope, newScope))) || !JSSharedUtil
                .areEqual(oldPath, pagePath)) {
            // do search
            firstTime = false;
            fireSearchCallback();
        } else {
            // reset for next time
            wantSearch = true;
        }
    }

    public void setScope(IScope newScope) {
        this.scope = newScope;
    }

    /**
     * Hook for subclasses to apply navigation parameters; it does nothing here.
     */
    protected void setParameters2(Map<String, String> parameters) {
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context,
            Map<String, IExtendedParameter> parameters) {
    }

    public void setCreateCallback(ITableAndQP.ICreateCallback createCallback) {
        this.createCallback = createCallback;
    }

    /**
     * Does nothing when no create callback has been set.
     */
    protected void fireCreateCallback(Map<String, Object> values) {
        if (this.createCallback != null) {
            this.createCallback.create(values);
        }
    }

    /**
     * With useRecalculationHack on, shrinks the div to 100px, reads the parent's width, then sets
     * the div to width-2 and its table to width-10. Example: a parent 800px wide gives a 798px div
     * and a 790px table. Shrinking first keeps the div's old width from affecting the parent's
     * measured width.
     */
    @Override
    public void sizeChanged() {
        if (getJDOM() != null && useRecalculationHack) {
            Element parentNode = (Element) getJDOM().getParentNode();
            if (parentNode != null) {
                container.getStyle().setWidth(100.0, Style.Unit.PX);
                final int h = parentNode.getOffsetWidth();
                container.getStyle().setWidth(h - 2, Style.Unit.PX);
                container.getFirstChildElement().getStyle().setWidth(h - 10, Style.Unit.PX);
            }
        }
        super.sizeChanged();
    }

    public void setActionExecuter(IActionExecuter actionExecuter) {
        this.actionExecuter = actionExecuter;
    }

    /**
     * Also registers the row as a child widget so it follows the panel's widget lifecycle.
     */
    public void setResultCountRow(ResultCountRow resultCountRow) {
        this.resultCountRow = resultCountRow;
        registerChild(resultCountRow);
    }
}
