/*
 * Exposes a GWT Grid through the shared grid interface, so shared code can size the table, reach
 * cells by row and column, and listen for cell mouse events. Cell objects are ClientCell instances
 * made and kept by a SharedGridDelegate. Every structural change (resize, insertRow, removeRow)
 * goes to both the delegate and the GWT grid so the two stay in step. Each ClientCell reads its
 * row and column fields on every call, and the delegate can rewrite them through updateCell, so a
 * cell object follows whatever coordinates the delegate gives it. Mouse events are mapped back
 * from the target td element to a cell through ExtendedGrid.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;
import com.cydevia.alm.shared.widget.composite.SharedGridDelegate;
import com.cydevia.alm.shared.widget.composite.SharedHorizontalAlignment;
import com.cydevia.alm.shared.widget.composite.SharedVerticalAlignment;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientGrid extends AbstractClientWidget<SharedGrid> implements SharedGrid, ClientWidget<SharedGrid> {

    /**
     * Grid subclass that can map double-click and mouse over/out events to cells; it is created
     * once and returned as this widget's GWT widget.
     */
    private final ExtendedGrid grid;

    public ClientGrid() {
        grid = new ExtendedGrid();
        // Zero padding and spacing, so cells touch without gaps added by the table itself.
        grid.setCellPadding(0);
        grid.setCellSpacing(0);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return grid;
    }

    /**
     * A handle to one table cell. Formatting calls go straight to the GWT cell formatter at the
     * current row and column; only the widget reference is kept locally.
     */
    public final class ClientCell implements SharedGridCell {

        /**
         * Not final: the delegate's updateCell rewrites row and column, and every method reads
         * them at call time.
         */
        private int row;
        private int column;
        /**
         * The last shared widget set through setWidget; getWidget returns this, not whatever the
         * GWT grid holds now.
         */
        private SharedWidget<?> widget;

        public ClientCell(int row, int column) {
            // Coordinates must lie inside the grid's current size. For example, on a 3 x 2 grid,
            // row 3 or column 2 throws IndexOutOfBoundsException with a message that names the
            // size.
            if (row < 0 || row >= ClientGrid.this.grid.getRowCount() || column < 0
                    || column >= ClientGrid.this.grid.getColumnCount()) {
                throw new IndexOutOfBoundsException("row: " + row + " column:" + column + " size: "
                        + ClientGrid.this.grid.getRowCount() + " x " + ClientGrid.this.grid.getColumnCount());
            }
            this.row = row;
            this.column = column;
        }

        @Override
        @NotNull
        public SharedGridCell setWidget(@Nullable SharedWidget<?> widget) {
            // A null widget clears the GWT cell; otherwise the shared widget's GWT widget is
            // placed there.
            ClientGrid.this.grid.setWidget(row, column, widget != null ? getGwtWidget(widget) : null);
            this.widget = widget;
            return this;
        }

        @Override
        @Nullable
        public SharedWidget<?> getWidget() {
            return widget;
        }

        @Override
        @NotNull
        public SharedVerticalAlignment<SharedGridCell> setVerticalAlignment() {
            // Returns a fresh helper on each call. Its methods apply the alignment through the
            // cell formatter at the row and column the cell has when the method runs, and return
            // this cell for chaining.
            return new SharedVerticalAlignment<SharedGridCell>() {

                @Override
                @NotNull
                public SharedGridCell top() {
                    ClientGrid.this.grid.getCellFormatter().setVerticalAlignment(row, column,
                            HasVerticalAlignment.ALIGN_TOP);
                    return ClientCell.this;
                }

                @Override
                @NotNull
                public SharedGridCell middle() {
                    ClientGrid.this.grid.getCellFormatter().setVerticalAlignment(row, column,
                            HasVerticalAlignment.ALIGN_MIDDLE);
                    return ClientCell.this;
                }

                @Override
                @NotNull
                public SharedGridCell bottom() {
                    ClientGrid.this.grid.getCellFormatter().setVerticalAlignment(row, column,
                            HasVerticalAlignment.ALIGN_BOTTOM);
                    return ClientCell.this;
                }
            };
        }

        @Override
        @NotNull
        public SharedHorizontalAlignment<SharedGridCell> setHorizontalAlignment() {
            // Same pattern as the vertical helper, for left, center and right.
            return new SharedHorizontalAlignment<SharedGridCell>() {

                @Override
                @NotNull
                public SharedGridCell left() {
                    ClientGrid.this.grid.getCellFormatter().setHorizontalAlignment(row, column,
                            HasHorizontalAlignment.ALIGN_LEFT);
                    return ClientCell.this;
                }

                @Override
                @NotNull
                public SharedGridCell center() {
                    ClientGrid.this.grid.getCellFormatter().setHorizontalAlignment(row, column,
                            HasHorizontalAlignment.ALIGN_CENTER);
                    return ClientCell.this;
                }

                @Override
                @NotNull
                public SharedGridCell right() {
                    ClientGrid.this.grid.getCellFormatter().setHorizontalAlignment(row, column,
                            HasHorizontalAlignment.ALIGN_RIGHT);
                    return ClientCell.this;
                }
            };
        }

        @Override
        @NotNull
        public SharedGridCell setStylePrimaryName(@NotNull String styleName) {
            ClientGrid.this.grid.getCellFormatter().setStylePrimaryName(row, column, styleName);
            return this;
        }

        @Override
        @NotNull
        public SharedGridCell addStyleName(@NotNull String styleName) {
            ClientGrid.this.grid.getCellFormatter().addStyleName(row, column, styleName);
            return this;
        }

        @Override
        @NotNull
        public SharedGridCell removeStyleName(@NotNull String styleName) {
            ClientGrid.this.grid.getCellFormatter().removeStyleName(row, column, styleName);
            return this;
        }

        @Override
        public int getRowIndex() {
            return row;
        }

        @Override
        public int getColumnIndex() {
            return column;
        }

        @Override
        @NotNull
        public SharedGridCell setVisible(boolean value) {
            // Showing clears the inline display property instead of setting a value, so the
            // display from the stylesheet applies again.
            if (value) {
                getElement().getStyle().clearDisplay();
            } else {
                getElement().getStyle().setDisplay(Style.Display.NONE);
            }
            return this;
        }

        @Override
        @NotNull
        public SharedGridCell scrollIntoView() {
            getElement().scrollIntoView();
            return this;
        }

        @NotNull
        private Element getElement() {
            // Looks up the td element for the cell's current row and column each time it is
            // called.
            return ClientGrid.this.grid.getCellFormatter().getElement(row, column);
        }

        @Override
        public boolean isVisible() {
            // Only the inline display style is checked, so a cell hidden by a stylesheet rule
            // still reports visible.
            return !Style.Display.NONE.getCssName().equals(getElement().getStyle().getDisplay());
        }

        @Override
        public int getOffsetHeight() {
            // Rendered height in pixels; it is zero while the grid is not laid out, for example
            // when it is detached.
            return ClientGrid.this.grid.getCellFormatter().getElement(row, column).getOffsetHeight();
        }

        @Override
        @NotNull
        public SharedGridCell setColspan(int colspan) {
            // colspan must be at least 1: the list capacity is colspan - 1, and a negative
            // capacity makes ArrayList throw IllegalArgumentException.
            ArrayList<Element> remove = new ArrayList<Element>(colspan - 1);
            // Collects the cells to the right that the widened cell will cover; for example,
            // column 2 with colspan 3 takes columns 3 and 4. All are looked up before any is
            // removed, because removing a td shifts the index of the cells after it.
            for (int colIndex = column + 1; colIndex < colspan + column; colIndex++) {
                remove.add(ClientGrid.this.grid.getCellFormatter().getElement(row, colIndex));
            }
            for (Element element : remove) {
                if (element != null) {
                    element.removeFromParent();
                }
            }
            // The attribute is set on this cell after its neighbours are gone, so the row keeps
            // the same total width in columns.
            ClientGrid.this.grid.getCellFormatter().getElement(row, column).setAttribute("colspan",
                    String.valueOf(colspan));
            return this;
        }

        @Override
        @NotNull
        public SharedGridCell setWidthPercent(double width) {
            Element element = ClientGrid.this.grid.getCellFormatter().getElement(row, column);
            Style style = element.getStyle();
            // Sets an inline width; for example, 25 becomes width: 25%.
            style.setWidth(width, Style.Unit.PCT);
            return this;
        }

        @Override
        @NotNull
        public SharedGridCell setWidthPixel(double width) {
            Element element = ClientGrid.this.grid.getCellFormatter().getElement(row, column);
            Style style = element.getStyle();
            style.setWidth(width, Style.Unit.PX);
            return this;
        }

    }

    /**
     * Creates the ClientCell objects behind getCell. createCell builds a cell, which runs the
     * bounds check; updateCell moves an existing cell to new coordinates without a new check.
     */
    private final SharedGridDelegate<ClientCell> delegate = new SharedGridDelegate<ClientCell>() {

        @Override
        @NotNull
        protected ClientCell createCell(int row, int column) {
            return new ClientCell(row, column);
        }

        @Override
        protected void updateCell(@NotNull ClientCell cell, int row, int column) {
            cell.row = row;
            cell.column = column;
        }
    };

    @Override
    @NotNull
    public SharedGridCell getCell(int row, int column) {
        // Cell objects come from the delegate, not directly from the GWT grid.
        return delegate.getCell(row, column);
    }

    @Override
    @NotNull
    public SharedGrid resize(int rows, int columns) {
        // The GWT grid is resized first, so any ClientCell the delegate creates afterwards is
        // checked against the new row and column counts.
        grid.resize(rows, columns);
        delegate.resize(rows, columns);
        return this;
    }

    @Override
    public int insertRow(int beforeRow) {
        // The delegate is updated before the GWT grid; the returned index is the one the GWT grid
        // reports for the new row.
        delegate.insertRow(beforeRow);
        return grid.insertRow(beforeRow);
    }

    @Override
    public void removeRow(int row) {
        // The delegate is updated first, then the GWT row, so both drop the same row index.
        delegate.removeRow(row);
        grid.removeRow(row);
    }

    @Override
    public int getRowCount() {
        // The row count is read from the GWT grid, not from the delegate.
        return grid.getRowCount();
    }

    @Override
    @NotNull
    public SharedGrid addCellClickHandler(@NotNull final SharedGridCellEventHandler handler) {
        grid.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Uses HTMLTable's own lookup, which returns null when the click is not on a cell,
                // then turns that position into a shared cell through getCell.
                HTMLTable.Cell cell = grid.getCellForEvent(event);
                if (cell != null) {
                    handler.handle(new ClientGridCellEvent(event, getCell(cell.getRowIndex(), cell.getCellIndex())));
                }
            }
        });
        return this;
    }

    @Override
    @NotNull
    public SharedGrid addCellDoubleClickHandler(@NotNull final SharedGridCellEventHandler handler) {
        grid.addDoubleClickHandler(new DoubleClickHandler() {
            @Override
            public void onDoubleClick(DoubleClickEvent event) {
                // ExtendedGrid's overload maps the event target straight to a shared cell.
                SharedGridCell cell = grid.getCellForEvent(event);
                if (cell != null) {
                    handler.handle(new ClientGridCellEvent(event, cell));
                }
            }
        });
        return this;
    }

    @Override
    @NotNull
    public SharedGrid addCellMouseOverHandler(@NotNull final SharedGridCellEventHandler handler) {
        // mouseover bubbles, so this fires for moves between child elements inside one cell too,
        // and the handler can see the same cell several times.
        grid.addDomHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                SharedGridCell cell = grid.getCellForEvent(event);
                if (cell != null) {
                    handler.handle(new ClientGridCellEvent(event, cell));
                }
            }
        }, MouseOverEvent.getType());
        return this;
    }

    @Override
    @NotNull
    public SharedGrid addCellMouseOutHandler(@NotNull final SharedGridCellEventHandler handler) {
        // mouseout also bubbles from child elements, so leaving an inner element can report its
        // cell even while the pointer stays in that cell.
        grid.addDomHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event) {
                SharedGridCell cell = grid.getCellForEvent(event);
                if (cell != null) {
                    handler.handle(new ClientGridCellEvent(event, cell));
                }
            }
        }, MouseOutEvent.getType());
        return this;
    }

    /**
     * Pairs the DOM event, wrapped by ClientEvent, with the cell it hit.
     */
    private class ClientGridCellEvent extends ClientEvent implements SharedGridCellEvent {
        private final SharedGridCell cell;

        public ClientGridCellEvent(@NotNull DomEvent<?> domEvent, @NotNull SharedGridCell cell) {
            super(domEvent);
            this.cell = cell;
        }

        @Override
        @NotNull
        public SharedGridCell getCell() {
            // Looks the cell up again by its stored indexes, so the result is whatever the
            // delegate holds for that position when getCell is called.
            return ClientGrid.this.getCell(cell.getRowIndex(), cell.getColumnIndex());
        }
    }

    /**
     * Grid subclass that adds cell lookup for double-click and mouse over/out events and passes
     * browser events on to registered handlers.
     */
    private final class ExtendedGrid extends Grid {

        @Nullable
        public SharedGridCell getCellForEvent(DoubleClickEvent event) {
            return getCellForNativeEvent(event.getNativeEvent());
        }

        @Nullable
        public SharedGridCell getCellForEvent(MouseOverEvent event) {
            return getCellForNativeEvent(event.getNativeEvent());
        }

        @Nullable
        public SharedGridCell getCellForEvent(MouseOutEvent event) {
            return getCellForNativeEvent(event.getNativeEvent());
        }

        @Nullable
        @SuppressWarnings("null")
        private SharedGridCell getCellForNativeEvent(@NotNull NativeEvent event) {
            @Nullable
            Element td = getEventTargetCell(Event.as(event));

            if (td == null) {
                return null;
            }

            // Row is the index within the table section; for example, the third tr of the body
            // gives 2. Column is the td's index in its row, which counts td elements: after a
            // colspan of 2 at column 0, the td for column 2 has index 1.
            int row = TableRowElement.as(td.getParentElement()).getSectionRowIndex();
            int column = TableCellElement.as(td).getCellIndex();
            return ClientGrid.this.getCell(row, column);
        }

        @Override
        public void onBrowserEvent(Event event) {
            // Each sunk browser event is dispatched to the handlers added through addClickHandler,
            // addDoubleClickHandler and addDomHandler.
            DomEvent.fireNativeEvent(event, this, getElement());
        }
    }

    @Override
    @NotNull
    public SharedGrid setColumnWidth(int columnIndex, String width) {
        // width is a CSS length string, such as "120px" or "30%", applied to the whole column
        // through the column formatter.
        grid.getColumnFormatter().setWidth(columnIndex, width);
        return this;
    }

}
