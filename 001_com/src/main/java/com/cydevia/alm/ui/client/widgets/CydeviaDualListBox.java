/*
 * Shuttle selector with two multi-select lists, filled by callers through addLeft and addRight.
 * Items move between the lists with four arrow buttons or by double-click. Every move goes through
 * moveItems, which carries both label and value, so an item keeps its value on either side. The
 * right list is the result: the getSelected methods read all of its items in their current order,
 * whether or not they are highlighted.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CydeviaDualListBox extends HorizontalPanel {

    private CydeviaListBox left;

    private CydeviaListBox right;

    private Button oneLeft;
    
    private Button oneRight;

    private Button allLeft;
    
    private Button allRight;
    
    private Label leftLabel;
    
    private Label rightLabel;

    /**
     * visibleItems is the number of rows shown in each list and width is a CSS width for the whole
     * widget. columnWidth is a pixel width for each list, so 150 gives each list "150px".
     */
    public CydeviaDualListBox(final int visibleItems, final String width, final int columnWidth) {
        
        setHeight("100%");
        setWidth(width);
        
        final VerticalPanel verticalPanel = new VerticalPanel();
        verticalPanel.setSpacing(2);
        verticalPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

        left = new CydeviaListBox(true);
        left.addDoubleClickHandler(new DoubleClickHandler() {
            @Override
            public void onDoubleClick(final DoubleClickEvent event) {
                // Moves the currently highlighted items, as the single-arrow buttons do.
                moveItems(left, right, true);
            }
        });
        left.setStylePrimaryName("cydevia-ParameterListBox");
        left.setVisibleItemCount(visibleItems);

        right = new CydeviaListBox(true);
        right.addDoubleClickHandler(new DoubleClickHandler() {
            @Override
            public void onDoubleClick(final DoubleClickEvent event) {
                moveItems(right, left, true);
            }
        });
        right.setStylePrimaryName("cydevia-ParameterListBox");
        right.setVisibleItemCount(visibleItems);
        
        left.setWidth(columnWidth + "px");
        right.setWidth(columnWidth + "px");

        
        final VerticalPanel leftPanel = new VerticalPanel();
        leftPanel.setWidth("100%");
        leftPanel.setHeight("100%");
        leftLabel = new Label();
        leftLabel.setStylePrimaryName("cydevia-ParameterListBoxLabel");
        leftPanel.add(leftLabel);
        leftPanel.add(left);
        leftPanel.setCellHeight(left, "100%");

        final VerticalPanel rightPanel = new VerticalPanel();
        rightPanel.setWidth("100%");
        rightPanel.setHeight("100%");
        rightLabel = new Label();
        rightLabel.setStylePrimaryName("cydevia-ParameterListBoxLabel");
        rightPanel.add(rightLabel);
        rightPanel.add(right);
        rightPanel.setCellHeight(right, "100%");
        
        
        add(leftPanel);
        setCellWidth(left, "45%");
        add(verticalPanel);
        setCellHorizontalAlignment(verticalPanel, HasHorizontalAlignment.ALIGN_CENTER);
        setCellVerticalAlignment(verticalPanel, HasVerticalAlignment.ALIGN_MIDDLE);
        add(rightPanel);
        setCellWidth(right, "45%");

        // Captions are HTML entities for arrows. Single arrows move the highlighted items, and
        // double arrows move all items.
        oneRight = new CydeviaButton("-&gt;");
        final String buttonWidth = "25px";
        oneRight.setWidth(buttonWidth);
        oneLeft = new CydeviaButton("&lt;-");
        oneLeft.setWidth(buttonWidth);
        allRight = new CydeviaButton("&gt;&gt;");
        allRight.setWidth(buttonWidth);
        allLeft = new CydeviaButton("&lt;&lt;");
        allLeft.setWidth(buttonWidth);

        verticalPanel.add(oneRight);
        verticalPanel.add(oneLeft);
        // Empty spacer that separates the single-move pair from the move-all pair.
        verticalPanel.add(new HTML("&nbsp;"));
        verticalPanel.add(allRight);
        verticalPanel.add(allLeft);

        allRight.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                moveItems(left, right, false);
            }
        });

        allLeft.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                moveItems(right, left, false);
            }
        });

        oneRight.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                moveItems(left, right, true);
            }
        });

        oneLeft.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                moveItems(right, left, true);
            }
        });

        
    }

    public void setColumnLabels(final String leftLabel, final String rightLabel) {
        this.leftLabel.setText(leftLabel);
        this.rightLabel.setText(rightLabel);        
    }
    
    /**
     * The one-argument add uses the text as both label and value.
     */
    public void addLeft(final String value) {
        left.addItem(value);
    }

    public void addRight(final String value) {
        right.addItem(value);
    }

    public void addLeft(final String value, final String label) {
        left.addItem(label, value);
    }

    public void addRight(final String value, final String label) {
        right.addItem(label, value);
    }

    /**
     * Walks indices from last to first, because removing item i shifts every later item down one,
     * and a forward walk would skip the item after each removal. Moved items are appended to the
     * target in reverse of their source order. From [A, B, C] with A and C highlighted, i = 2
     * moves C and then i = 0 moves A, so the target gets C then A. With justSelectedItems false
     * every item moves and the source ends empty.
     */
    protected void moveItems(final ListBox from, final ListBox to, final boolean justSelectedItems) {

        for (int i = from.getItemCount() - 1; i >= 0; i--) {
            if (from.isItemSelected(i) || (! justSelectedItems)) {
                final String label = from.getItemText(i);
                final String value = from.getValue(i);
                from.removeItem(i);
                to.addItem(label, value);
            }
        }
    }

    /**
     * Returns the values of every item in the right list, top to bottom; an empty right list gives
     * an empty list.
     */
    public List<String> getSelectedValues() {
        final List<String> result = new ArrayList<String>();
        for (int i = 0; i < right.getItemCount(); i++) {
            result.add(right.getValue(i));
        }
        return result;
    }

    public List<String> getSelectedLabels() {
        final List<String> result = new ArrayList<String>();
        for (int i = 0; i < right.getItemCount(); i++) {
            result.add(right.getItemText(i));
        }
        return result;
    }

    /**
     * Keyed by value in right-list order. Items that share a value collapse into one entry at the
     * first item's position, holding the last item's label.
     */
    public Map<String, String> getSelectedItems() {
        final Map<String, String> result = new LinkedHashMap<String, String>(); // key: id, value: label
        for (int i = 0; i < right.getItemCount(); i++) {
            result.put(right.getValue(i), right.getItemText(i));
        }
        return result;
    }

    /**
     * Empties both lists and keeps the column labels.
     */
    public void clearValues() {
        left.clear();
        right.clear();
    }
}
