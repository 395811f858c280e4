/*
 * A combo box whose override of adjustItemsTableWidthToContent has an empty body, so that
 * adjustment step is skipped and the item table width is left unchanged.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.cydevia.reina.web.js.widgets.JComboBox;

import java.util.List;

public class JConstantItemsWidthComboBox<T> extends JComboBox<T> {

    public JConstantItemsWidthComboBox(String name, List<? extends JComboBox.Item<T>> items, int width, boolean editable, boolean editValueMode) {
        super(name, items, width, editable, editValueMode);
    }

    @Override
    protected void adjustItemsTableWidthToContent(int actualWidth) {
    }
}
