/*
 * Holds the rows of the compare table for a lazily loaded table widget. The comparator adds each
 * row either as finished HTML or as an empty placeholder, and two parallel lists keep the left and
 * right work item references for each placeholder row. On the client, the first load() call
 * returns the held data directly; later calls send a DleWorkItemsCompareLazyRequest to the server
 * and merge the answer into the same data before reporting success. An optional callback runs
 * after every successful load.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableLoader;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemsCompareLazyLoader implements LazyLoadedTableLoader, IsSerializable, Serializable {

    String leftDocumentRevision;
    String rightDocumentRevision;
    boolean forMerge;

    /**
     * Table data that starts with the comparator's opening HTML and ends with the closing tag; its
     * row count stays 0 until initializationFinished.
     */
    private LazyLoadedTableData data;

    // Each entry corresponds to a row in the table. There is an entry value for each row that was not initially rendered, otherwise its value is null.
    @NotNull
    ArrayList<WorkItemReference> notRenderedLeftWorkItems = new ArrayList<WorkItemReference>();
    @NotNull
    ArrayList<WorkItemReference> notRenderedRightWorkItems = new ArrayList<WorkItemReference>();

    @Nullable
    private transient Runnable lazyLoadCallback;

    public DleWorkItemsCompareLazyLoader(
            @NotNull String startHtml,
            @NotNull String leftDocumentRevision,
            @NotNull String rightDocumentRevision,
            boolean forMerge) {
        this.leftDocumentRevision = leftDocumentRevision;
        this.rightDocumentRevision = rightDocumentRevision;
        this.forMerge = forMerge;
        // The loading row gets 4 columns for a merge and 3 otherwise.
        data = new LazyLoadedTableData(0, startHtml, "</table>")
                .configureLoadingRow(forMerge ? 4 : 3, "cydevia-WorkItemsCompare-loadingRow", null, "<img src=\"/cydevia/ria/images/progress.gif\">");
    }

    @NotNull
    public DleWorkItemsCompareLazyLoader configureNoItemsMessage(@Nullable String messageHtml) {
        this.data.configureNoItemsMessage(messageHtml);
        return this;
    }

    private DleWorkItemsCompareLazyLoader() {
    }

    /**
     * Null entries keep both reference lists aligned with row indexes. Example: rendered,
     * placeholder, rendered gives left references [null, ref, null].
     */
    public void addRenderedRow(@NotNull String html) {
        data.addRow(html);
        notRenderedLeftWorkItems.add(null);
        notRenderedRightWorkItems.add(null);
    }

    /**
     * Either reference may be null when that side of the node has no work item.
     */
    public void addNotRenderedRow(@NotNull DleWorkitemsCompareNode node) {
        data.addRow(null);
        notRenderedLeftWorkItems.add(reference(node.left.workItem));
        notRenderedRightWorkItems.add(reference(node.right.workItem));
    }

    /**
     * Must be called after the last row has been added, or the table reports a count of 0.
     */
    public void initializationFinished() {
        data.updateCountFromRows(); // now number of rows is known
    }

    @Nullable
    private WorkItemReference reference(@Nullable WorkItem workItem) {
        return workItem != null ? workItem.getReference() : null;
    }

    /**
     * True only for fake transactions.
     */
    public boolean shouldStillRenderFully(@NotNull ReadOnlyTransaction transaction) {
        return ((InternalReadOnlyTransaction) transaction).isFake();
    }

    /**
     * Renders every held row into one HTML string, which getUiProxy uses when it is not on the
     * client.
     */
    public String htmlForTests() {
        HtmlBuilder builder = UiContextFactory.getInstance().createHtmlBuilderFor().gwt();
        data.render((IHTMLBuilder) builder);
        return builder.toString();
    }

    @Override
    public void load(@Nullable LazyLoadedTableData data, @NotNull LazyLoadedTableData.Interval interval, @NotNull final AsyncCallback<LazyLoadedTableData> callback) {
        // A null argument is the initial request, answered from local data without calling the
        // server.
        if (data == null) {
            callback.onSuccess(this.data);
            fireLazyLoadCallback();
            return;
        }
        ClientUiContext.getInstance().service().universalService().initialize(new DleWorkItemsCompareLazyRequest(this, interval), new RPCCallback<DleWorkItemsCompareLazyRequest>() {
            @Override
            public void callback(DleWorkItemsCompareLazyRequest result) {
                // The server's answer is merged into this loader's own data, not into the data
                // argument, and that updated data is passed back.
                result.receivedBack(DleWorkItemsCompareLazyLoader.this.data);
                callback.onSuccess(DleWorkItemsCompareLazyLoader.this.data);
                fireLazyLoadCallback();
            }
        });
    }

    public void setLazyLoadCallback(@Nullable Runnable callback) {
        this.lazyLoadCallback = callback;
    }

    private void fireLazyLoadCallback() {
        if (this.lazyLoadCallback != null) {
            this.lazyLoadCallback.run();
        }
    }
}
