/*
 * One row of the history table, built on the server and sent to the client. values holds the
 * revision name first, then already rendered HTML cells; nextReference and baseline decide the
 * highlighting and the revision label. On the client, add creates a Builder that appends a row to
 * the grid. The Builder puts a link button in the first cell and HTML labels in the rest. It
 * styles each cell by whether the viewed baseline falls in this revision's range.
 */
package com.cydevia.alm.shared.rpe.history;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.input.picker.BaselinesRequest;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryTableItem<T extends ModelObjectReference & HasPortalLink> implements Serializable, IsSerializable {

    T reference;
    @NotNull
    StrictList<String> values = new StrictListImpl<String>();

    /**
     * The neighbouring history entry used as the upper bound of this revision's range; null for
     * the last history entry and for baseline items.
     */
    private T nextReference;

    private BaselinesRequest.BaselineSharedItem baseline;

    HistoryTableItem() {
        // needed for gwt
    }

    HistoryTableItem(@NotNull T reference, @Nullable T nextReference, @Nullable BaselinesRequest.BaselineSharedItem baseline) {
        this.reference = reference;
        this.nextReference = nextReference;
        this.baseline = baseline;
    }

    void add(@NotNull UiContext context, @NotNull SharedGrid grid, @NotNull HistoryCallback callback) {
        Builder builder = new Builder(context, grid, callback);
        builder.add();
    }

    /**
     * Inner (non-static) class, so it reads the outer item's values, reference and baseline
     * directly.
     */
    private class Builder {
        @NotNull
        private final UiContext context;
        @NotNull
        private final SharedGrid grid;
        @NotNull
        private final HistoryCallback callback;

        public Builder(@NotNull UiContext context, @NotNull SharedGrid grid, @NotNull HistoryCallback callback) {
            this.context = context;
            this.grid = grid;
            this.callback = callback;
        }

        private void add() {
            // The new row goes after every existing row, so items appear in the order the caller
            // passes them.
            int lastRowId = grid.getRowCount();
            grid.insertRow(lastRowId);
            for (int i = 0, length = values.size(); i < length; i++) {
                addValue(lastRowId, i);
                highlightItem(lastRowId, i);
            }
        }

        private void addValue(int lastRowId, int i) {
            if (i == 0) {
                addRevisionLink(lastRowId, i);
            } else {
                grid.getCell(lastRowId, i).setStylePrimaryName("cydevia-HistoryTable-cell").setWidget(context.create().simple().htmlLabel(values.get(i)));
            }
        }

        private void highlightItem(int lastRowId, int i) {
            // Computed per cell though it depends only on the item and context, so every cell in a
            // row gets the same style.
            boolean highlight = isInCurrentBaseline(context);
            if (highlight) {
                grid.getCell(lastRowId, i).addStyleName("actualBaseline");
            } else if (baseline != null) {
                grid.getCell(lastRowId, i).addStyleName("baseline");
            }
        }

        private void addRevisionLink(int lastRowId, int i) {
            PortalLink linkToRevision = getLinkToRevision(context);
            // The button carries the revision's link URL, and its click handler also reports the
            // revision to the callback.
            SharedButton button = context.create().button().linkButton(linkToRevision.toEncodedRelativeUrl())
                    .setHtml(getRevisionLabel(i))
                    .addClickHandler(new SharedEventHandler() {

                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            callback.showRevision(HistoryTableItem.this.reference.requestedRevision());
                        }

                    });
            grid.getCell(lastRowId, i).setStylePrimaryName("cydevia-HistoryTable-cell").setWidget(button);
        }

        @NotNull
        private String getRevisionLabel(int i) {
            HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
            HtmlTagBuilder span = builder.tag().span();
            HtmlContentBuilder contentBuilder = span.append();
            // A baseline item shows italic text, e.g. revision 120 with baseline name R1 gives
            // "120 - R1". Its tooltip is the baseline prototype label, a colon and the baseline
            // label.
            if (baseline != null) {
                span.attributes().style("font-style: italic;");
                String prototypeLabel = context.localization().getString("field.Baseline._proto.label");
                span.attributes().title(prototypeLabel + context.localization().getString("definition.colon") + " " + baseline.getLabel());
                contentBuilder.text(values.get(i) + " - " + baseline.getName());
            } else {
                contentBuilder.text(values.get(i));
            }
            return builder.toString();
        }

        @NotNull
        private PortalLink getLinkToRevision(@NotNull UiContext context) {
            return reference.createLink(context);
        }

        /**
         * True when the viewed baseline revision is at or after this revision and, if a next
         * revision exists, before it. For example, baseline 15, revision 10 and next 20 give 5 >=
         * 0 and -5 < 0, so the row is highlighted. Without a context baseline nothing is
         * highlighted.
         */
        private boolean isInCurrentBaseline(@NotNull UiContext context) {
            String revision = reference.requestedRevision();
            String nextRevision = nextReference != null ? nextReference.requestedRevision() : null;
            boolean highlight = false;
            String baseline = context.baselineRevision();
            if (baseline != null) {
                highlight = compare(baseline, revision) >= 0 && (nextRevision == null || compare(baseline, nextRevision) < 0);
            }
            return highlight;
        }
    }

    /**
     * Returns baseline minus revision as integers. A null revision counts as 1 (baseline later),
     * and any non-numeric value counts as 0, which makes the lower bound pass and the upper bound
     * fail.
     */
    private static int compare(@NotNull String baseline, @Nullable String rev) {
        if (rev == null) {
            return 1;
        }
        try {
            return Integer.parseInt(baseline) - Integer.parseInt(rev);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
