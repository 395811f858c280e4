/*
 * Shows a table inside a scroll pane and fetches its rows in chunks through a
 * LazyLoadedTableLoader as they scroll into view. After a 200 ms delay the first load asks for
 * about one screen of rows. Each reply that arrives while the widget is still attached replaces
 * the held LazyLoadedTableData, re-renders the whole table HTML and then checks the visible rows
 * again, so remaining placeholders get requested. Placeholder rows carry their data index in their
 * id, which is how scrolling maps DOM rows back to data rows. The requestSent flag keeps requests
 * from overlapping, and load-all mode chains requests forward instead of following the scroll
 * position.
 */
package com.cydevia.alm.ui.client.widgets.tables;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.treetable.VisibleRowsBinarySearch;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table that loads rows data lazily on scroll.
 * Rows that are not loaded yet are recognized by IDs starting with LazyLoadedTableData.LOADING_ROWS_ID_PREFIX.
 * @see LazyLoadedTableData#LOADING_ROWS_ID_PREFIX
 */
public class LazyLoadedTable extends HTMLJsContainerWidget {

    /**
     * Pixel height assumed per row; it is used only to size the first request.
     */
    private final int expectedRowHeight;

    @NotNull
    private final LazyLoadedTableLoader loader;

    private HTMLRPCAwareContainer mainContainer;

    private HTMLScrollPane scrollPane;

    /**
     * Latest data returned by the loader; it is null until the first reply arrives, which is why
     * getCount and getLoadedCount check it.
     */
    private LazyLoadedTableData data;

    /**
     * Set while a loader request is in flight so that handleScroll returns early; it is cleared on
     * success or on error.
     */
    private boolean requestSent;

    /**
     * When set, each completed load starts the next one through loadAll instead of following the
     * scroll position.
     */
    private boolean loadAllStarted;

    @Nullable
    private Runnable infoUpdateCallback;

    /**
     * @param expectedRowHeight row height used to estimate how many rows are loaded initially
     */
    public LazyLoadedTable(int expectedRowHeight, @NotNull LazyLoadedTableLoader loader, boolean ignoreSizeChange) {
        this.expectedRowHeight = expectedRowHeight;
        this.loader = loader;
        mainContainer = new HTMLRPCAwareContainer();
        registerChild(mainContainer);
        scrollPane = new HTMLScrollPane();
        scrollPane.ignoreSizeChange = ignoreSizeChange;
        // Every scroll event triggers a check for visible placeholder rows.
        scrollPane.addHandlerReference("scroll", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleScroll();
            }
        }, true);
        mainContainer.setContent(scrollPane);

        // The first load is deferred so the container can be attached and laid out before its
        // height is measured.
        loadFirstLater();
    }

    public void addClickHandler(@NotNull IJSEventHandler handler) {
        scrollPane.addHandlerReference("click", handler, false);
    }

    private void loadFirstLater() {
        new CydeviaTimer() {
            @Override
            public void run() {
                // Stops the delayed load once the widget has been removed from its parents.
                if (!isRegisteredWithParents()) { // killed
                    return;
                }
                loadFirst();
            }
        }.schedule(200);
    }

    /**
     * Initial load.
     */
    private void loadFirst() {
        Element element = mainContainer.getJDOM();
        // Until the container has a DOM element, the load is retried after another 200 ms.
        if (element == null) {
            loadFirstLater();
            return;
        }
        int offsetHeight = element.getOffsetHeight();
        int count = Math.max(offsetHeight / expectedRowHeight, 20); // at least 20 rows, also when the container has no height yet
        // For example, a 600 px container with 20 px rows requests rows 0 to 29.
        load(true, new LazyLoadedTableData.Interval(0, count));
    }

    private void handleDataLoaded(@NotNull LazyLoadedTableData.Interval interval) {
        HTMLBuilder builder = new HTMLBuilder();
        // The whole table is rebuilt from data on every reply, and the padding div's class lets
        // findTable skip this wrapper.
        builder.appendHTML("<div class=\"" + LazyLoadedTableData.PADDING_DIV_CLASS + "\" style=\"padding:5px\">");
        data.render(builder);
        builder.appendHTML("</div>");
        scrollPane.setHTMLContent(builder.toString());

        scrollPane.sizeChanged();

        // Cleared before handleScroll or loadAll runs so that they can send the next request.
        requestSent = false;

        // In load-all mode the next chunk is searched from the interval just loaded; otherwise the
        // visible rows are checked again for placeholders that are still missing.
        if (loadAllStarted) {
            loadAll(interval);
        } else {
            handleScroll();
        }
        fireInfoUpdateCallback();
    }
    
    public void setInfoUpdateCallback(@Nullable Runnable infoUpdateCallback) {
        this.infoUpdateCallback = infoUpdateCallback;
    }
    
    private void fireInfoUpdateCallback() {
        if (infoUpdateCallback != null) {
            infoUpdateCallback.run();
        }
    }

    /**
     * Descends through first child elements until it reaches one that is neither the padding div
     * nor the IE wrapper div, so the result is the first element of the data's start HTML, which
     * is used as the table.
     */
    private Element findTable(Element scrollElement) {
        Element result = scrollElement.getFirstChildElement();
        // skip padding div and IE wrapper div
        String className = result.getClassName();
        if (LazyLoadedTableData.PADDING_DIV_CLASS.equals(className) || LazyLoadedTableData.IE_DIV_CLASS.equals(className)) {
            return findTable(result);
        }
        return result;
    }

    public void handleScroll() {
        if (requestSent) {
            return;
        }
        // With no rows, only the no-items message is rendered and there is no table to search.
        if (data.getCount() == 0) {
            return;
        }
        if (loadAllStarted) {
            return;
        }

        Element scrollElement = scrollPane.getJDOM();
        TableElement table = TableElement.as(findTable(scrollElement));


        // Indexes of DOM rows in the viewport, widened by 10 px above and below.
        List<Integer> visibleRows = searchVisibleRows(scrollElement, table);
        if (visibleRows.isEmpty()) {
            return;
        }

        int startRow = visibleRows.get(0);
        int endRow = visibleRows.get(visibleRows.size() - 1);

        // offset becomes the data index of the first visible placeholder and end one past the
        // last; both stay -1 when every visible row is loaded, and getNotLoadedInterval then
        // returns null because the count is 0. Example: placeholders with indexes 8, 9 and 10 give
        // offset 8 and end 11.
        int offset = -1;
        int end = -1;
        for (int i = startRow; i < endRow + 1; i++) {
            int recordIndex = getNotLoadedRowDataIndex(i, table);
            if (offset < 0) {
                offset = recordIndex;
            }
            if (recordIndex >= 0) {
                end = recordIndex + 1;
            }
        }

        // The interval is trimmed to rows that are still missing and widened to at least ten rows.
        LazyLoadedTableData.Interval interval = data.getNotLoadedInterval(offset, end - offset);
        if (interval == null) {
            return;
        }
        
        load(false, interval);
    }

    private void load(final boolean first, @NotNull final LazyLoadedTableData.Interval interval) {
        // Set before the call so scroll events fired while waiting send nothing.
        requestSent = true;
        // Passing null marks the first load; later loads hand over the current data so the loader
        // can extend it.
        loader.load(first ? null : data, interval, new RPCRegisteredCallback<LazyLoadedTableData>() {

            @Override
            public boolean handleError(Throwable caught) {
                // Both flags are reset so scrolling or a new load-all can try again.
                requestSent = false;
                loadAllStarted = false;
                fireInfoUpdateCallback();
                return super.handleError(caught);
            }

            @Override
            public void callback(LazyLoadedTableData data) {
                // A reply arriving after the widget was removed is dropped.
                if (!LazyLoadedTable.this.isRegisteredWithParents()) { // killed
                    return;
                }
                LazyLoadedTable.this.data = data;
                handleDataLoaded(interval);
            }
        });
    }

    /**
     * @return data index of a row that is not loaded yet, -1 if the row is already loaded
     */
    private int getNotLoadedRowDataIndex(int rowIndex, TableElement table) {
        // The data index is read from the placeholder id rather than taken from the DOM row index:
        // an id of LOADING_ROWS_ID_PREFIX followed by 42 yields 42.
        TableRowElement row = table.getRows().getItem(rowIndex);
        String id = row.getId();
        if (id.startsWith(LazyLoadedTableData.LOADING_ROWS_ID_PREFIX)) {
            id = id.substring(LazyLoadedTableData.LOADING_ROWS_ID_PREFIX.length());
            return Integer.parseInt(id);
        }
        return -1;
    }

    private List<Integer> searchVisibleRows(final Element scrollElement, final TableElement table) {
        final int size = table.getRows().getLength();
        // The 10 px margins count rows just outside the viewport as visible, so those rows are
        // fetched before they scroll in.
        final int scrollTop = scrollElement.getScrollTop() - 10;
        final int scrollBottom = scrollElement.getScrollTop() + scrollElement.getOffsetHeight() + 10;
        return new VisibleRowsBinarySearch<Integer>() {

            @Override
            protected Element getScrollContainer() {
                return scrollElement;
            }

            @Override
            protected int getSize() {
                return size;
            }

            @Override
            protected Integer getRow(int index) {
                // Rows are identified by their DOM index, which handleScroll later looks up
                // through getItem.
                return index;
            }

            @Override
            protected Element getDOMObject(Integer row) {
                return table.getRows().getItem(row);
            }
        }.search(scrollTop, scrollBottom);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        mainContainer.render(builder);
    }

    public int getCount() {
        // Both counts are 0 before the first reply.
        return data != null ? data.getCount() : 0;
    }

    public int getLoadedCount() {
        return data != null ? data.getLoadedCount() : 0;
    }

    public boolean loadAllStarted() {
        return loadAllStarted;
    }

    public void stopLoadAll() {
        // Only clears the flag; a request already in flight still completes, after which
        // handleDataLoaded falls back to handleScroll.
        loadAllStarted = false;
        fireInfoUpdateCallback();
    }

    public void startLoadAll() {
        if (loadAllStarted) {
            return;
        }
        loadAllStarted = true;
        // Starts the scan from data index 0.
        loadAll(null);
        fireInfoUpdateCallback();
    }

    private void loadAll(@Nullable LazyLoadedTableData.Interval lastInterval) {
        // Scans forward in steps of ten from the last interval's offset until a window with a
        // missing row is found; a null result after passing the total count means every row is
        // loaded.
        int loadStep = 10;
        int fromOffset = lastInterval == null ? 0 : lastInterval.offset;
        LazyLoadedTableData.Interval interval = data.getNotLoadedInterval(fromOffset, loadStep);
        while (interval == null && fromOffset < data.getCount()) {
            fromOffset += loadStep;
            interval = data.getNotLoadedInterval(fromOffset, loadStep);
        }
        if (interval == null) {
            return;
        }
        // If the loader returned without filling the requested rows, the same interval comes back,
        // and stopping here prevents requesting it forever.
        if (lastInterval != null && lastInterval.equals(interval)) { // interval was not filled
            return;
        }
        load(false, interval);
    }

}
