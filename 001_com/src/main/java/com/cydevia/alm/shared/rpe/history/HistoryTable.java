/*
 * Shows the history of a rich page or user as a grid inside a scroll panel. getUiProxy builds the
 * panel once and adds a header row of revision plus field labels. It then asks the server for rows
 * with a HistoryTableRequest. When the reply arrives, each HistoryTableItem appends its own row
 * and wires clicks to the given HistoryCallback.
 */
package com.cydevia.alm.shared.rpe.history;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.RichPageFieldsEnum;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;

public class HistoryTable {

    private CommonModel model;
    private String[] fieldIds;
    private String prototype;

    private UiContext context;
    private SharedScrollPanel mainPanel;
    private SharedGrid grid;

    @SuppressWarnings("unused")
    private HistoryTable() {
    }

    public HistoryTable(@NotNull CommonModel model) {
        this.model = model;
        // These two ids fix the data columns; createGrid and the server request both use them, so
        // changing them changes both the column count and the values each row carries.
        fieldIds = new String[] { RichPageFieldsEnum.updatedBy.name(), RichPageFieldsEnum.updated.name() };
        prototype = "RichPage";
    }

    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context, @NotNull final HistoryCallback callback) {
        // Builds only on the first call; later calls return the same panel and ignore their
        // context and callback arguments.
        if (mainPanel == null) {
            this.context = context;

            mainPanel = context.create().composite().scroll().setStylePrimaryName("cydevia-HistoryTable-mainPanel");

            grid = createGrid();
            mainPanel.setContent(grid);

            initialize(callback);
        }

        return mainPanel;
    }

    @NotNull
    private SharedGrid createGrid() {
        // One header row with a revision column plus one column per field, e.g. two field ids give
        // a 1 x 3 grid; item rows are inserted below it.
        SharedGrid grid = context.create().composite().grid().setStylePrimaryName("cydevia-HistoryTable-table").resize(1, fieldIds.length + 1);
        SharedLocalization localization = context.localization();
        grid.getCell(0, 0).setStylePrimaryName("cydevia-HistoryTable-headerCell").setWidget(context.create().simple().label(localization.getString("wiki.history.field.revision")));
        for (int i = 0, length = fieldIds.length; i < length; i++) {
            String fieldLabel = localization.getFieldLabel(prototype, fieldIds[i]);
            grid.getCell(0, i + 1).setStylePrimaryName("cydevia-HistoryTable-headerCell").setWidget(context.create().simple().label(fieldLabel));
        }
        return grid;
    }

    private void initialize(@NotNull final HistoryCallback callback) {
        final SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(context.localization().getString("definition.loadingBig"));
        // for users no fields are requested, the revision log is shown instead
        String[] fields = model.getReference() instanceof UserReference ? null : fieldIds;
        context.service().universalService().initialize(new HistoryTableRequest(model.getReference(), model.getDisplayedScope().projectId(), fields), new RPCWidgetCallback<HistoryTableRequest>(null, rpcPopupPanel, false) {

            @Override
            public void callback(HistoryTableRequest result) {
                for (HistoryTableItem item : result.items.values()) {
                    item.add(context, grid, callback);
                }
            }

        });
    }

}
