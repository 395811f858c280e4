/*
 * Supplies rows to the lazily loaded history table. The constructor builds the table header HTML,
 * creates table data sized to all history URIs, and fills it with the rows already carried by the
 * model's first request. load answers a call without data by returning that shared data directly.
 * Otherwise it sends a HistoryLazyRequest for the interval to the server and, on reply, merges the
 * returned rows into the same data before handing it to the callback.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableLoader;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HistoryLoader implements LazyLoadedTableLoader {
    @NotNull
    private final HistoryModel model;

    @NotNull
    private final LazyLoadedTableData data;

    public HistoryLoader(@NotNull HistoryModel model) {
        this.model = model;
        final IHTMLBuilder builder = (IHTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        appendTableStart(builder);
        // The row total is the number of history URIs, and the closing "</table>" pairs with the
        // header opened by appendTableStart.
        this.data = new LazyLoadedTableData(model.historyUris.size(), builder.toString(), "</table>").configureLoadingRow(3, null, "height:50px; padding:6px;", null);
        // Applying the first request here makes its rows available before any load call.
        model.firstLazyRequest.receivedBack(this.data);
    }

    private static void appendTableStart(@NotNull IHTMLBuilder builder) {
        // The three header columns take 10%, 45% and 45%, filling the full table width.
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse;");
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("th", null, "width:10%;" + Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("form.message.history.field"));
        builder.appendElementEnd("th");
        builder.appendElementStart("th", null, "width:45%;" + Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("form.message.history.removed"));
        builder.appendElementEnd("th");
        builder.appendElementStart("th", null, "width:45%;" + Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("form.message.history.added"));
        builder.appendElementEnd("th");
        builder.appendElementEnd("tr");
    }

    @Override
    public void load(@Nullable LazyLoadedTableData data, @NotNull LazyLoadedTableData.Interval interval, @NotNull final AsyncCallback<LazyLoadedTableData> callback) {
        // Without data no server call is made; the caller gets the prebuilt data at once.
        if (data == null) {
            callback.onSuccess(this.data);
            return;
        }
        // The request is initialized on the server and comes back as result, whose rows are then
        // written into this loader's data.
        ClientUiContext.getInstance().service().universalService().initialize(new HistoryLazyRequest(model, interval), new RPCCallback<HistoryLazyRequest>() {
            @Override
            public void callback(HistoryLazyRequest result) {
                result.receivedBack(HistoryLoader.this.data);
                callback.onSuccess(HistoryLoader.this.data);
            }
        });
    }
}
