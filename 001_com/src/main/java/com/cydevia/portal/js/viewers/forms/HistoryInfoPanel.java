/*
 * Shows a status line under a lazily loaded history table: how many items exist, how many are
 * loaded, and a clickable action to load all or to cancel loading. initialize binds a table,
 * registers update as the table's info callback and shows the panel; reset unbinds the table and
 * hides the panel. The two click handlers are registered once in the constructor. They are
 * attached to the action spans each time update rebuilds the HTML, and they delegate to whichever
 * table is bound at click time.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTable;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class HistoryInfoPanel extends HTMLJsContainerWidget {
    @NotNull
    private final HTMLContainer container = new HTMLSimpleContainer();
    @NotNull
    private final HandlerReference loadAllHandler;
    @NotNull
    private final HandlerReference cancelLoadAllHandler;
    /**
     * Null until initialize and again after reset; every helper below treats a null table as
     * nothing to count or load.
     */
    private LazyLoadedTable table;

    public HistoryInfoPanel() {
        container.setCssClass("cydevia-HistoryInfoPanel-main");
        // The handler references are created once here, so every rebuilt HTML string can point at
        // the same two handlers.
        loadAllHandler = registerEventHandler("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                startLoadAll();
            }
        }, false);
        cancelLoadAllHandler = registerEventHandler("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                stopLoadAll();
            }
        }, false);
        // The panel therefore starts hidden and unbound until initialize is called.
        reset();
    }

    private void startLoadAll() {
        if (table == null) {
            return;
        }
        table.startLoadAll();
    }

    private void stopLoadAll() {
        if (table == null) {
            return;
        }
        table.stopLoadAll();
    }

    /**
     * The old table keeps its info callback. If it fires later, update sees a null table and
     * clears the content instead of showing stale counts.
     */
    public void reset() {
        table = null;
        setVisible(false);
    }

    /**
     * Visibility is applied to the inner container, which is the only thing render outputs.
     */
    @Override
    public void setVisible(boolean visible) {
        container.setVisible(visible);
    }

    public void initialize(@NotNull LazyLoadedTable table) {
        this.table = table;
        table.setInfoUpdateCallback(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
        setVisible(true);
    }

    private int getCount() {
        return table != null ? table.getCount() : 0;
    }

    private int getLoadedCount() {
        return table != null ? table.getLoadedCount() : 0;
    }

    /**
     * False without a table, so the no-table case never offers cancel.
     */
    private boolean loadAllStarted() {
        if (table != null && table.loadAllStarted()) {
            return true;
        }
        return false;
    }

    private void update() {
        if (table == null) {
            container.setHTMLContent("");
            return;
        }
        HTMLBuilder builder = (HTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        int count = getCount();
        int loadedCount = getLoadedCount();
        builder.appendElementStart("div", null, null, null);
        // When everything is loaded, for example 50 of 50, only the final count is shown. For 20
        // of 50 the line shows "50", or "20/50" while a load-all runs, followed by a cancel or
        // load-all action.
        if (loadedCount >= count) {
            appendCountStatusHTML(builder, count);
        } else {
            builder.appendText(Localization.getString("form.history.moreItemsFound", (loadAllStarted() ? loadedCount + "/" : "") + count));
            builder.appendHTML("<br/>");
            // While a load-all is running only cancel is offered; otherwise load all is offered.
            if (loadAllStarted()) {
                appendCancelLoadAllAction(builder);
            } else {
                appendLoadAllAction(builder, count, loadedCount);
            }
        }
        builder.appendElementEnd("div");
        container.setHTMLContent(builder.toString());
    }

    private void appendLoadAllAction(@NotNull HTMLBuilder builder, int count, int loadedCount) {
        // The tooltip text goes into the span's title attribute, and clicks on the span reach
        // loadAllHandler.
        builder.appendElementStart("span", "cydevia-HistoryInfoPanel-action", null, "title=\"" + getStatusRowTooltip(loadedCount, count) + "\"", false, loadAllHandler, null, null);
        builder.appendText(Localization.getString("form.history.loadAll"));
        builder.appendHTML("</span>");
    }

    private void appendCancelLoadAllAction(HTMLBuilder builder) {
        builder.appendText(" (");
        builder.appendElementStart("span", "cydevia-HistoryInfoPanel-action", null, null, false, cancelLoadAllHandler, null, null);
        builder.appendText(Localization.getString("definition.cancel"));
        builder.appendHTML("</span>");
        builder.appendText(")");
    }

    /**
     * A count of exactly 1 uses the singular message. The bold count is passed as HTML into the
     * localized text, which is why appendHTML is used.
     */
    private void appendCountStatusHTML(@NotNull HTMLBuilder builder, int count) {
        builder.appendHTML(count == 1 ?
                Localization.getString("form.history.oneItemFound", "<span style='font-weight:bold;'>" + count + "</span>") :
                Localization.getString("form.history.moreItemsFound", "<span style='font-weight:bold;'>" + count + "</span>"));
    }

    /**
     * Example: 20 loaded of 50 gives the loading tooltip with both numbers. 0 loaded of 50 gives
     * the plain tooltip with 50, and 0 of 1 gives the single-item tooltip. The first branch needs
     * at least one row loaded and some still missing.
     */
    private String getStatusRowTooltip(int loadedCount, int count) {
        if (loadedCount > 0 && loadedCount < count) {
            return Localization.getString("form.history.loadingTooltip", "" + loadedCount, "" + count);
        } else if (count < 2) {
            return Localization.getString("form.history.noLoadingSingleTooltip", "" + count);
        } else {
            return Localization.getString("form.history.noLoadingTooltip", "" + count);
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }
}
