/*
 * Shows a query table model as a GWT widget and reports which row is selected. The constructor
 * gets a resize layout panel from the UI context. The first getGwtWidget call builds the wrapped
 * JS table inside that panel, and later calls return the same panel. The selection listener and
 * parent widget can be set before or after that call: the listener is stored and passed on once
 * the table exists, and the parent is read each time an attach or detach event fires.
 */
package com.cydevia.alm.client.widget.table;

import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.composite.ClientResizeLayoutPanel;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedResizeLayoutPanel;
import com.cydevia.alm.shared.widget.table.SharedQueryTable;
import com.cydevia.alm.shared.widget.table.SharedQueryTableModel;
import com.cydevia.alm.shared.widget.table.SharedTableSelectionListener;
import com.cydevia.alm.ui.client.widgets.J2JStoGWTWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientQueryTable extends AbstractClientWidget<SharedQueryTable> implements SharedQueryTable {
    
    /**
     * The model is kept until the wrapped table is first built in getGwtWidget.
     */
    @NotNull
    private SharedQueryTableModel model;
    @NotNull
    private SimplePanel gwtPanel;
    
    private IHTMLJsContainerWidget parentWidget;
    
    private WrappedJSUIOQueryTable wrappedTable; 
    private SharedTableSelectionListener selectionListener;
    
    public ClientQueryTable(@NotNull SharedQueryTableModel model, @NotNull UiContext context) {
        super();
        this.model = model;
        // The UI context must create a ClientResizeLayoutPanel here, or the cast on the next line
        // throws ClassCastException.
        SharedResizeLayoutPanel simplePanel = context.create().composite().resizeLayoutPanel();
        gwtPanel = ((ClientResizeLayoutPanel)simplePanel).getGwtWidget();
    }
    
    @NotNull
    public Widget getGwtWidget() {
        // The table, its wrapper and the attach handler are created only on the first call, so the
        // handler is registered once however often this is called.
        if (wrappedTable == null) {
            wrappedTable = new WrappedJSUIOQueryTable(model);
            // Hands on a listener set before the table existed, which may be null.
            wrappedTable.setSelectionListener(selectionListener);
            J2JStoGWTWidget tableWidget = new J2JStoGWTWidget(wrappedTable);
            tableWidget.setStylePrimaryName("cydevia-tre-TestRecordsTable-wrapper"); //NON-NLS-1$
            gwtPanel.setWidget(tableWidget);
            gwtPanel.addAttachHandler(new AttachEvent.Handler() {
                @Override
                public void onAttachOrDetach(AttachEvent event) {
                    // Without a parent set, attach and detach are ignored. The parent is read when
                    // the event fires, not when the handler is added.
                    if (parentWidget == null) {
                        return;
                    }
                    if (event.isAttached()) {
                        parentWidget.registerChild(wrappedTable);
                    } else {
                        parentWidget.unRegisterChild(wrappedTable);
                    }
                }
            });
        }
        return gwtPanel;
    }
    
    /**
     * @return null if no selection, record ID or row label if no record ID
     */
    @Nullable
    public String getSelectedRowID() {
        // Returns null until getGwtWidget has built the table.
        return wrappedTable!=null?wrappedTable.getSelectedRowID():null;
    }
    
    public void setSelectionListener(@Nullable SharedTableSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        // Before the table exists the listener is only stored; getGwtWidget hands it on when it
        // builds the table.
        if (wrappedTable!=null) {
            wrappedTable.setSelectionListener(selectionListener);
        }
    }

    public void setParentWidget(@Nullable IHTMLJsContainerWidget parentWidget) {
        this.parentWidget=parentWidget;    
    }

}
