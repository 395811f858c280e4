/*
 * Resizes a tree-table column by dragging a thin div rendered at the header's edge. A mouse down
 * creates a window cover with an east-resize cursor, then registers move and up listeners on the
 * top-level window. Each move sets the header element's pixel width from the pointer position. The
 * mouse up hides the cover, commits the last accepted width to the column, has the table update
 * its column widths and runs the table's columns-changed callback if one is set.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.WindowCover;

public class JSTableSplitter extends HTMLJsContainerWidget {
    private static CssBundle CSSB = null;

    protected interface CssBundle extends ClientBundle {
        @Source("JSTableSplitter.css")
        public CSS css();
    }

    public interface CSS extends CssResource {
        public String Splitter();
    }

    /**
     * The CSS bundle is created and injected on the first call only; later calls reuse the same
     * bundle.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Narrowest width in pixels that a drag may set; pointer positions giving less are ignored.
     */
    private static final int MIN_WIDTH = 35;
    private DivElement splitter;

    private String splitterId;
    
    private boolean dragapproved;
    private Node prevPart;
    private Node prevPartBox;
    
    private JSTableColumnModel column;
    private JSTreeTable table;

    private String prevPartBoxId;

    private IJSEventHandler handler_move;

    private IJSEventHandler handler_stop;
    
    /**
     * Last width accepted during a drag. It is not reset between drags, so stopDrag commits
     * whatever value it holds if that is at least MIN_WIDTH.
     */
    private int width = 0;
    private WindowCover cover;

    private JSTreeTableHeader header;
    
    public JSTableSplitter(JSTreeTableHeader header, String prevPartBoxId, JSTableColumnModel column, JSTreeTable table) {
        super();
        
        this.header = header;
        this.prevPartBoxId = prevPartBoxId;
        this.column = column;
        this.table = table;
    }
    
    /**
     * Runs on each mouse down, so every drag gets a new cover and new handler objects. startDrag
     * must follow it, because startDrag registers these handlers.
     */
    private void initCoverAndHandlers() {
        cover = new WindowCover(null, false); 
        registerChild(cover);
        cover.setZIndex(3000);
        cover.setCursor(Style.Cursor.E_RESIZE);
        handler_move = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                moveSplitter(event);
            }
        };
        handler_stop = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // The cover is hidden first; stopDrag then removes the listeners, including this
                // one.
                cover.setVisible(false);
                stopDrag();
            }
        };
    }

    private Node getPrevPart() {
        // Looked up by the header's id on every call, unlike the previous part box, which is
        // cached.
        return Document.get().getElementById(header.getId());
    }
    /**
     * Sets id of the previous part box; the box element is looked up again on next use.
     */
    public void setPrevPartBoxId(String prevPartBoxId) {
        this.prevPartBox = null;
        this.prevPartBoxId = prevPartBoxId;
    }
    
    private Node getPrevPartBox() {
        if (prevPartBox == null) {
            prevPartBox = Document.get().getElementById(this.prevPartBoxId);
        }
        return prevPartBox;
    }

    public void startDrag() {
        dragapproved = true;
        JWindow.getTopLevelWindow().addMouseMoveListener(handler_move);
        JWindow.getTopLevelWindow().addMouseUpListener(handler_stop);
    }

    public void stopDrag() {
        // Width is committed only if a drag was started and the width reached MIN_WIDTH; the
        // listeners are removed in every case.
        if (dragapproved && width >= MIN_WIDTH) {            
            column.setWidth(width);
            table.updateColumnsWidth(column);
            if (this.table.columnsChangedCallback != null) {
                this.table.columnsChangedCallback.callBack();
            }
        }
        dragapproved = false;
        JWindow.getTopLevelWindow().removeMouseMoveListener(handler_move);
        JWindow.getTopLevelWindow().removeMouseUpListener(handler_stop);
    }

    public void moveSplitter(Event event) {
        if (dragapproved) {
            Element prev = (Element) getPrevPart();
            if (prev == null) {
                return;
            }
            Element prevPartBox = (Element) getPrevPartBox();
            int diff;
            
            diff = 0;
            // Width is pointer x minus the element's left edge. With the header at 100, a pointer
            // at 250 gives 150 px; a pointer at 120 gives 20, which is below MIN_WIDTH, so nothing
            // changes.
            int prevWidth = event.getClientX() - JSUtil.getElementPosition(prev, true).x + diff;
            if (prevWidth >= MIN_WIDTH) {
                prev.getStyle().setWidth(prevWidth, Style.Unit.PX);
                width = prevWidth;
            }
        }
    }


    @Override
    public Element getJDOM() {
        // Cached after the first lookup by the id recorded in render.
        if (splitter == null) {
            splitter = (DivElement) Document.get().getElementById(splitterId);
        }
        return splitter;
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        // Clears the cached element so the next getJDOM looks up the div just rendered, using the
        // id the builder returns.
        splitter = null;
        splitterId = builder.appendElementStart(DivElement.TAG, css().Splitter(), null, "unSelectable='on'", true, null);
        builder.appendElementEnd(DivElement.TAG);
    }

    /**
     * Starts dragging the splitter.
     * 
     * @param event
     *            the mouse down event
     */
    public void handleMouseDown(Event event) {
        initCoverAndHandlers();
        cover.setVisible(true);
        startDrag();
        JSUtil.stopEventPropagation(event);
    }
}
