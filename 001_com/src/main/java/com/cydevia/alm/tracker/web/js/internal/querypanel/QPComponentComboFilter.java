/*
 * Wraps a combo whose whole item list and selection are stored in the URL hash as comma-separated
 * item texts followed by the selected index. setURLHashParam rebuilds the items from that string,
 * and getURLHashParam writes them back. A selection listener forwards user changes to an
 * IValueChangedListener, which can veto them. The veto resets the combo to the last accepted
 * value. The listener field doubles as a mute switch: while it is null, selection events are
 * ignored. The component adds no query parts.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QPComponentComboFilter extends HTMLJsContainerWidget implements IQPComponent {
    private static final String SEPARATOR = ",";
    private final JComboBox<String> combo;
    private IValueChangedListener valueChangedListener;

    /**
     * Parses "text,text,…,index" into items whose text and value are the same, and returns the
     * selected text. For example, "A,B,C,1" adds A, B and C and returns "B"; a non-numeric or
     * out-of-range index falls back to 0, giving "A". Fewer than two tokens add nothing and return
     * null.
     */
    private static String toItems(String query, List<JComboBox.Item<String>> items) {
        String selected = null;
        String[] split = query.split(SEPARATOR);
        if (split.length > 1) {
            for (int i = 0; i < split.length - 1; i++) {
                items.add(new JComboBox.ComboBoxItem<String>(split[i], split[i], null, null, null, null));
            }
            int selectedIx = 0;
            try {
                selectedIx = Integer.parseInt(split[split.length - 1]);
            } catch (NumberFormatException e) {
                /* ignore exception */
            }
            if (selectedIx < 0 || selectedIx >= split.length - 1) {
                selectedIx = 0;
            }
            selected = split[selectedIx];
        }
        return selected;
    }

    /**
     * Reverses toItems: each item text plus a comma, then the index of the last item whose text
     * equals selectedValue, or 0 if none matches. For example, items A, B, C with "C" selected
     * give "A,B,C,2". An empty list gives "".
     */
    private static String toQuery(List<? extends JComboBox.Item<String>> items, String selectedValue) {
        StringBuilder sb = new StringBuilder();
        int s = items.size();
        int selectedIx = 0;
        if (s > 0) {
            for (int i = 0; i < s; i++) {
                String item = items.get(i).getText();
                sb.append(item);
                sb.append(SEPARATOR);
                if (selectedValue.equals(item)) {
                    selectedIx = i;
                }
            }
            sb.append(selectedIx);
        }
        return sb.toString();
    }

    /**
     * Reads the selected text from a stored hash string without touching any widget.
     */
    public static String getSelectedValue(String query) {
        return toItems(query, new ArrayList<JComboBox.Item<String>>());
    }

    public QPComponentComboFilter(String comboName) {
        this.combo = new JComboBox<String>(comboName, Collections.EMPTY_LIST, 240, false, false);
        registerChild(this.combo);
        this.combo.addListener(new JComboBox.Listener() {
            // The last value the listener accepted; it persists across selection events and is the
            // target of a veto.
            private String lastVal;

            @SuppressWarnings("unchecked")
            @Override
            public void selectionChanged() {
                // Events are dropped while the listener is null; setURLHashParam and the revert
                // below rely on this to mute themselves.
                if (valueChangedListener != null) {
                    final String val = combo.getValue();
                    if (val != null && !val.equals(lastVal)) {
                        if (valueChangedListener.isChangeAllowed()) {
                            this.lastVal = val;
                            valueChangedListener.valueChanged();
                        } else {
                            // On a veto, the listener is detached while setValue restores the old
                            // value, so the event this triggers is ignored instead of being
                            // checked again.
                            final IValueChangedListener vcl = valueChangedListener;
                            valueChangedListener = null;
                            // Before any value has been accepted, the first item's text serves as
                            // the value to restore.
                            if (this.lastVal == null) {
                                List<? extends JComboBox.Item<String>> items = combo.getItems();
                                if (!items.isEmpty()) {
                                    this.lastVal = items.get(0).getText();
                                }
                            }
                            combo.setValue(this.lastVal);
                            valueChangedListener = vcl;
                        }
                    }
                }
            }

            @Override
            public void openChanged() {
                //do nothing
            }
        });
    }

    /**
     * @param valueChangedListener
     *            the valueChangedListener to set
     */
    public void setValueChangedListener(IValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    @Override
    public String getURLHashParam() {
        return toQuery(this.combo.getItems(), this.combo.getValue());
    }

    @Override
    public void setURLHashParam(String value) {
        List<JComboBox.Item<String>> items = new ArrayList<JComboBox.Item<String>>();
        // A value with fewer than two tokens leaves the combo with no items and no value set.
        String selected = toItems(value, items);

        IValueChangedListener vcl = this.valueChangedListener;
        // The listener is muted during setItems and setValue so that loading state from the URL
        // does not count as a user change.
        this.valueChangedListener = null;
        this.combo.setItems(items);
        if (selected != null) {
            this.combo.setValue(selected);
        }
        this.valueChangedListener = vcl;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        this.combo.render(builder);
    }

    @Override
    public Element getJDOM() {
        return this.combo.getJDOM();
    }

    @Override
    public void addQueryParts(List<String> parts) {
        //do nothing
    }

    public interface IValueChangedListener {
        boolean isChangeAllowed();

        void valueChanged();
    }
}
