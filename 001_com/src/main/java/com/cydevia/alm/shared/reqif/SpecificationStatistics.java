/*
 * Holds three item counts for a specification and shows them as a single grid row. The row reads
 * as a total label, the total, a singular or plural word, and then in parentheses an icon and
 * count for items to create and an icon and count for items to update. The counts are fixed at
 * construction and the view is built once on the first getUiProxy call, so the grid shows the
 * values it was built with. The no-argument constructor leaves all counts at zero.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;

import org.jetbrains.annotations.NotNull;

public class SpecificationStatistics implements HasUiProxy {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized; built on the first getUiProxy call and reused after that.
     */
    private transient View view;

    /**
     * Total number of items, shown in cell 1; it also picks the singular or plural word in cell 2.
     */
    private int itemsCount;
    private int itemsToCreateCount;
    private int itemsToUpdateCount;

    @SuppressWarnings("unused")
    private SpecificationStatistics() {
    }

    public SpecificationStatistics(int itemsCount, int itemsToCreateCount, int itemsToUpdateCount) {
        this.itemsCount = itemsCount;
        this.itemsToCreateCount = itemsToCreateCount;
        this.itemsToUpdateCount = itemsToUpdateCount;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Later calls return the grid built with the first caller's context.
        if (view == null) {
            view = new View(context);
        }
        return view.content;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public int getItemsToCreateCount() {
        return itemsToCreateCount;
    }

    public int getItemsToUpdateCount() {
        return itemsToUpdateCount;
    }

    private final class View {

        @NotNull
        private final SharedGrid content;

        public View(UiContext context) {
            final SharedSimpleWidgetFactory simple = context.create().simple();

            // One row of nine cells: label, total, word, "(", create icon, create count, update
            // icon, update count, ")".
            content = context.create().composite().grid().resize(1, 9).setWidth(1).addStyleName("cydevia-reqif-info-table");
            content.getCell(0, 0).setWidget(simple.label(context.localization().getString("dialog.reqif.importTarget.specinfo.totalLabel")))
                    .addStyleName("cydevia-reqif-info-table-cell-right-space");
            content.getCell(0, 1).setWidget(simple.label(Integer.toString(itemsCount)))
                    .addStyleName("cydevia-reqif-info-table-cell-right-space");
            // The singular word is used only when the total is exactly 1; 0 and every other count
            // take the plural form.
            content.getCell(0, 2).setWidget(simple.label(
                    itemsCount == 1 ? context.localization().getString("dialog.reqif.importTarget.specinfo.itemLabel")
                            : context.localization().getString("dialog.reqif.importTarget.specinfo.itemsLabel")))
                    .addStyleName("cydevia-reqif-info-table-cell-right-space");
            content.getCell(0, 3).setWidget(simple.label("("));
            content.getCell(0, 4).setWidget(
                    simple.image("/cydevia/ria/images/control/tablePlus.png")
                            .setTitle(context.localization().getString("dialog.reqif.importTarget.specinfo.createItemsTooltip"))
                            .setStyleProperty("marginTop", "3px"));
            // Repeats the icon's tooltip on the count so that hovering over either one explains
            // the number.
            content.getCell(0, 5).setWidget(simple.label(Integer.toString(itemsToCreateCount))
                    .setTitle(context.localization().getString("dialog.reqif.importTarget.specinfo.createItemsTooltip")))
                    .addStyleName("cydevia-reqif-info-table-cell-right-space");
            content.getCell(0, 6).setWidget(
                    simple.image("/cydevia/ria/images/control/update.gif")
                            .setTitle(context.localization().getString("dialog.reqif.importTarget.specinfo.updateItemsTooltip"))
                            .setStyleProperty("paddingRight", "3px").setStyleProperty("marginTop", "3px"));
            // Count of items to update, with the same tooltip as the update icon in cell 6.
            content.getCell(0, 7).setWidget(simple.label(Integer.toString(itemsToUpdateCount))
                    .setTitle(context.localization().getString("dialog.reqif.importTarget.specinfo.updateItemsTooltip")));
            content.getCell(0, 8).setWidget(simple.label(")"));
        }
    }
}
