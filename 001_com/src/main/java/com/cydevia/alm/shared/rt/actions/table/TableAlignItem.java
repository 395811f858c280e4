/*
 * Menu entry that aligns the selected table left, center or right by rewriting its horizontal
 * margins. The label is chosen from the alignment when the item is built. The item is enabled only
 * for a selected table that is not a test steps table. Executing it edits the table's style and
 * writes back only the allowed table styles.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.HtmlStyle;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTable;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableAlignItem extends TableMenuItem {

    @NotNull
    private TextAlign align;

    public TableAlignItem(@NotNull UiContext context, @NotNull TableMenuProxy proxy, @NotNull WithMenu target, @NotNull TextAlign align) {
        super(context, proxy, target, getLabel(context, align), null);
        this.align = align;
    }

    /**
     * Maps the three supported alignments to localized labels; any other TextAlign value throws
     * IllegalArgumentException, so no item can be built for it.
     */
    private static String getLabel(@NotNull UiContext context, @NotNull TextAlign align) {
        switch (align) {
        case LEFT:
            return context.localization().getString("richtext.toolbar.table.align.left.label");
        case CENTER:
            return context.localization().getString("richtext.toolbar.table.align.center.label");
        case RIGHT:
            return context.localization().getString("richtext.toolbar.table.align.right.label");
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    boolean isEnabledFor(@NotNull HtmlRange selection) {
        // The test steps table is excluded even when a table is selected.
        if (isTestStepsTable(selection)) {
            return false;
        }

        if (getSelectedTable(selection) != null) {
            return true;
        }

        return false;
    }

    @Override
    @Nullable
    HtmlRange executeImpl(@NotNull HtmlRange selection) {
        HtmlElement selectedTable = getSelectedTable(selection);
        if (selectedTable == null) {
            // Without a table there is nothing to align, so this fails instead of returning
            // silently.
            throw new IllegalStateException("No selected table found.");
        }
        HtmlStyle style = selectedTable.getStyle();

        LengthProperty marginLeft = style.getMarginLeft();
        LengthProperty marginRight = style.getMarginRight();

        // An auto margin on one side and 0px on the other pushes the table toward the 0px side,
        // and auto on both sides centers it; for example RIGHT gives margin-left auto and
        // margin-right 0px.
        switch (this.align) {
        case LEFT:
            marginLeft.setValue(0, Unit.PX);
            marginRight.setAuto();
            break;
        case CENTER:
            marginLeft.setAuto();
            marginRight.setAuto();
            break;
        case RIGHT:
            marginLeft.setAuto();
            marginRight.setValue(0, Unit.PX);
            break;
        default:
            break;
        }
        // Only styles in RichTextTable.ALLOWED_STYLES are written to the element, and no range is
        // returned.
        style.writeToElement(RichTextTable.ALLOWED_STYLES);
        return null;
    }

}
