/*
 * Renders one axis of a matrix query panel, either rows or columns, as a one-row table with a
 * label, a mode combo box and the selected block's own editor. The combo holds a work-items block
 * and a revisions block, and the selected block supplies the editor markup, the query and most
 * parameters, while this row adds only the mode key. Two rows are linked through setOtherRow, and
 * the link must be set before the combo's selection changes, because choosing revisions on one row
 * disables the other row's combo. Scope and user id are pushed to both blocks, not just the
 * selected one.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QPTrMatrixRow extends HTMLJsContainerWidget {

    /**
     * Chooses between the col_ and row_ parameter keys and between the column and row label texts.
     */
    private boolean forColumns;

    /**
     * Elements are looked up lazily from the ids that render produces and are cleared on each
     * render, because the old markup is replaced.
     */
    private TableElement container;
    private String containerId;
    private TableCellElement blockContainer;
    private String blockContainerId;

    private JComboBox<QPTrMatrixBlock> combo;

    private QPTrMatrixRow otherRow;

    private QPTrMatrixBlockWI blockWI;

    /**
     * Changes the label text and leaves the combo out of the markup, so the mode cannot be
     * switched from the UI.
     */
    private final boolean isForVariants;

    public QPTrMatrixRow(boolean forColumns, boolean isForVariants) {
        this.forColumns = forColumns;
        this.isForVariants = isForVariants;

        List<ComboBoxItem<QPTrMatrixBlock>> blocks = new ArrayList<ComboBoxItem<QPTrMatrixBlock>>();

        // The column row's work-items block gets the prefix col_ and the row's block gets an empty
        // one, which keeps the two rows' work-items blocks apart.
        blockWI = new QPTrMatrixBlockWI(forColumns ? "col_" : ""); //$NON-NLS-1$ 
        registerChild(blockWI);
        // The item value workitems is the default mode, and getParameters leaves it out of the
        // result.
        blocks.add(new JComboBox.ComboBoxItem<QPTrMatrixBlock>(Localization.getString("definition.workItems"), "workitems", null, null, blockWI, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        QPTrMatrixBlockRevision blockRevisions = new QPTrMatrixBlockRevision();
        registerChild(blockRevisions);
        blocks.add(new JComboBox.ComboBoxItem<QPTrMatrixBlock>(Localization.getString("definition.revisions"), "revisions", null, null, blockRevisions, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        combo = new JComboBox<QPTrMatrixBlock>(null, blocks, 110, false, false);
        registerChild(combo);
        combo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                selectionChanged2();
            }

            @Override
            public void openChanged() {
            }
        });

    }

    /**
     * Redraws only the block cell in place. If the row has not been rendered yet, the cell is not
     * found, the redraw is skipped, and the other row's combo is still updated.
     */
    private void selectionChanged2() {
        if (getBlockContainer() != null) {
            IHTMLJsBuilder builder = new HTMLBuilder();
            getCurrentBlock().render(builder);
            blockContainer.setInnerHTML(builder.toString());
        }
        // the revisions mode on this row locks the mode selector of the other row
        otherRow.combo.setDisabled("revisions".equals(combo.getSelectedItem().getValue()));
    }

    @Override
    public Element getJDOM() {
        if (container == null) {
            container = (TableElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    private TableCellElement getBlockContainer() {
        if (blockContainer == null) {
            blockContainer = (TableCellElement) Document.get().getElementById(blockContainerId);
        }
        return blockContainer;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The cached table is cleared because this render assigns a new container id.
        container = null;

        String tableStyle = "width:100%;";
        containerId = builder.appendTable("0", "0", null, tableStyle, true, null); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendElementStart("tr", null, null, null); //$NON-NLS-1$

        builder.appendElementStart("td", CssFonts.css().basic(), "width:70px;text-align:right;white-space:nowrap;", null, true, null); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendElementStart("div", null, "width:70px;text-align:right;white-space:nowrap;", null); //$NON-NLS-1$ //$NON-NLS-2$
        if (isForVariants) {
            builder.appendText(
                    forColumns ? Localization.getString("variants.label") + Localization.getString("definition.colon") : Localization.getString("variants.features.label") + Localization.getString("definition.colon")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } else {
            builder.appendText(forColumns ? Localization.getString("definition.columns") + Localization.getString("definition.colon") : Localization.getString("definition.rows") + Localization.getString("definition.colon")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        builder.appendElementEnd("div"); //$NON-NLS-1$
        builder.appendElementEnd("td"); //$NON-NLS-1$

        builder.appendElementStart("td", null, null, null, true, null); //$NON-NLS-1$
        if (!isForVariants) {
            combo.render(builder);
        }
        builder.appendElementEnd("td"); //$NON-NLS-1$
        // The cached cell is reset for the same reason, and the new id lets selectionChanged2
        // later replace only this cell's content.
        blockContainer = null;
        String style = "padding-left:2px;width:100%;";
        blockContainerId = builder.appendElementStart("td", null, style, null, true, null); //$NON-NLS-1$
        getCurrentBlock().render(builder);
        builder.appendElementEnd("td"); //$NON-NLS-1$

        builder.appendElementEnd("tr"); //$NON-NLS-1$
        builder.appendElementEnd("table"); //$NON-NLS-1$
    }

    public void setParameters(Map<String, String> params) {
        String mode = null;
        if (params != null) {
            if (forColumns) {
                mode = params.get("col_mode"); //$NON-NLS-1$
            } else {
                mode = params.get("row_mode"); //$NON-NLS-1$
            }
        }
        // When selectByValue reports no match, the first item (work items) is selected. For
        // example, params without row_mode leaves a row in work-items mode. The whole map is then
        // handed to the chosen block, which reads its own keys.
        if (!combo.selectByValue(mode)) {
            combo.select(0);
        }
        getCurrentBlock().setParameters(params);
    }

    protected QPTrMatrixBlock getCurrentBlock() {
        return combo.getSelectedItem().getData();
    }

    public TrMatrixQuery constructQuery(IScope scope) {
        return getCurrentBlock().constructQuery(scope);
    }

    public void setUserId(String id) {
        // A null item list is tolerated, so no block is updated in that case.
        if (combo.getItems() != null) {
            for (Iterator iter = combo.getItems().iterator(); iter.hasNext();) {
                ComboBoxItem<QPTrMatrixBlock> cb = (ComboBoxItem<QPTrMatrixBlock>) iter.next();
                cb.getData().setUserId(id);
            }
        }
    }

    /**
     * For a column row in revisions mode, the result starts with col_mode=revisions followed by
     * the block's parameters. In work-items mode, no mode key is written, which matches the
     * default in setParameters. Because putAll runs last, a block key with the same name would
     * override the mode entry.
     */
    public Map<String, String> getParameters() {
        Map<String, String> result = new LinkedHashMap<String, String>();

        if (!"workitems".equals(combo.getValue())) {
            if (forColumns) {
                result.put("col_mode", combo.getValue()); //$NON-NLS-1$
            } else {
                result.put("row_mode", combo.getValue()); //$NON-NLS-1$
            }
        }
        result.putAll(getCurrentBlock().getParameters());

        return result;
    }

    /**
     * Links this row to its partner so that each row can disable the other's mode combo.
     */
    public void setOtherRow(QPTrMatrixRow otherRow) {
        this.otherRow = otherRow;
    }

    /**
     * Every block receives the scope, so a block selected later already has the current scope.
     */
    public void setScope(IScope newScope) {
        if (combo.getItems() != null) {
            for (Iterator iter = combo.getItems().iterator(); iter.hasNext();) {
                ComboBoxItem<QPTrMatrixBlock> cb = (ComboBoxItem<QPTrMatrixBlock>) iter.next();
                cb.getData().setScope(newScope);
            }
        }
    }

}
