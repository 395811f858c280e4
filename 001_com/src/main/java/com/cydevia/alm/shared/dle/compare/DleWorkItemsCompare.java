/*
 * Shows the work items of one document compared between two of its revisions. On the server,
 * initialize() loads the document at both revisions, runs a non-merge DleWorkItemsComparator and
 * keeps its lazy loader; the loader is the only result kept from that run. getUiProxy then builds
 * the widget once from that loader: on the client, a header with both revisions above a lazily
 * loaded table; otherwise, an HTML label holding the loader's full table. initialize must
 * therefore run before getUiProxy.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.internal.Optimizations;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.ui.client.widgets.WorkItemsCompareHeader;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTable;
import com.cydevia.portal.shared.navigation.IScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemsCompare implements CanBeInitializedOnServer, HasUiProxy {

    /**
     * Applied to the transaction's document cache before any document is loaded.
     */
    static final int numberOfDocumentsInCache = 4;

    private IScope scope;
    private String oldRevisionNumber;
    private String newRevisionNumber;

    /**
     * Set by initializeOutside and, unlike widget, not transient, so it is serialized with this
     * object.
     */
    DleWorkItemsCompareLazyLoader lazyLoader;

    /**
     * Built on the first getUiProxy call and reused afterwards.
     */
    private transient SharedWidget widget;

    public DleWorkItemsCompare(
            @NotNull IScope scope,
            @NotNull String oldRevisionNumber,
            @NotNull String newRevisionNumber) {
        this.scope = scope;
        this.oldRevisionNumber = oldRevisionNumber;
        this.newRevisionNumber = newRevisionNumber;
    }

    private DleWorkItemsCompare() {
    }

    /**
     * Records the RPC operation with an object name made of the document reference at the old and
     * the new revision, joined by ";".
     */
    private void logRpcCall(@NotNull Document document) {
        DocumentReference reference = document.getReference();
        String objectName = StringUtils.join(";", reference.getWithRevision(oldRevisionNumber).toString(), reference.getWithRevision(newRevisionNumber).toString());
        ((InternalReadOnlyTransaction) document.transaction()).utils().rpcDetails()
                .setOperationName("Open Document Work Items Compare View")
                .setObjectName(objectName);
    }

    /**
     * Runs the comparison with all optimizations except attachment names, and outside any
     * baseline, by nesting the two wrappers.
     */
    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        transaction.utils().executeWithOptimizations(Optimizations.ALL_EXCEPT_ATTACHMENT_NAME, new RunnableWithResult<Void>() {
            @Nullable
            @Override
            public Void run() {
                transaction.utils().executeOutsideBaseline(new RunnableWithResult<Void>() {
                    @Nullable
                    @Override
                    public Void run() {
                        initializeOutside(transaction);
                        return null;
                    }
                });
                return null;
            }
        });
    }

    @GwtIncompatible
    private void initializeOutside(@NotNull InternalReadOnlyTransaction transaction) {
        // Set before the first document lookup, so the lookups below go through a cache of this
        // size.
        transaction.documents().setCacheSize(numberOfDocumentsInCache);
        IModule module = ModulesDataProvider.getModule(this.scope);
        Document document = transaction.documents().getBy().oldApiObject(ObjectUtils.notNull(module));
        logRpcCall(document);
        DocumentReference reference = document.getReference();
        // Both revisions come from the same document reference, so left is always the old revision
        // and right the new one.
        InternalDocument oldDocument = (InternalDocument) reference.getFromRevision(transaction, oldRevisionNumber);
        InternalDocument newDocument = (InternalDocument) reference.getFromRevision(transaction, newRevisionNumber);
        DleWorkitemsMatcher left = new DleWorkitemsMatcher(oldDocument, null, transaction);
        DleWorkitemsMatcher right = new DleWorkitemsMatcher(newDocument, null, transaction);
        // forMerge is false here, so no merge order is recorded and the table uses the non-merge
        // layout.
        lazyLoader = new DleWorkItemsComparator(transaction, left, right, false).loader();
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Runs only once per object; later calls return the cached widget.
        if (this.widget == null) {
            if (GWT.isClient()) {
                String oldRevision = context.localization().getString("objectRenderers.revisionIconTooltip", new String[]{this.oldRevisionNumber});
                String newRevision = context.localization().getString("objectRenderers.revisionIconTooltip", new String[]{this.newRevisionNumber});
                SharedCompositeFactory composite = context.create().composite();
                SharedPanel verticalPanel = composite.verticalPanel();

                //header
                WorkItemsCompareHeader workItemsCompareHeader = new WorkItemsCompareHeader(context, oldRevision, newRevision);
                verticalPanel.add(workItemsCompareHeader.generateWidget().setStylePrimaryName("cydevia-dle-WorkItemsCompare-tableHeaderWrapper"));
                //table
                verticalPanel.add(composite.j2js2SharedWidget(new LazyLoadedTable(50, lazyLoader, false)).setStylePrimaryName("cydevia-dle-WorkItemsCompare-tableWrapper"));
                this.widget = verticalPanel;
            } else {
                // Outside the client there is no lazy table, so the whole table HTML is rendered
                // at once.
                this.widget = context.create().simple().htmlLabel(lazyLoader.htmlForTests());
            }
        }
        return this.widget;
    }
}
