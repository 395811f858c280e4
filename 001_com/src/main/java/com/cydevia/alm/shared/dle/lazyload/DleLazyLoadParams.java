/*
 * Holds the per-view lazy load settings of a document in the editor and decides whether the
 * document is shown lazily. initialize records the displayed revision on every call but computes
 * the lazy flag only once. The server flag, taken from configuration on first use, can be
 * overridden to off when a language is selected. Otherwise the per-document status comes from the
 * lazyLoad request parameter, or from two profile lists of document paths combined with a work
 * item count threshold. The static helpers read and write those lists in the transaction's UI
 * data, and setLazyLoadEnabled keeps a path in at most one of them.
 */
package com.cydevia.alm.shared.dle.lazyload;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.LazyLoadParams;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleLazyLoadParams implements LazyLoadParams, IsSerializable, Serializable {

    /**
     * Key looked up in the parameters map; its value overrides the stored per-document choice and
     * rewrites it.
     */
    public static final String LAZY_LOAD_PARAMETER = "lazyLoad";

    // storing in profile
    public static final String LAZY_LOAD_DOCUMENTS = "document.lazyLoad";
    /**
     * UI data key of paths opted out even where the threshold would enable lazy load;
     * LAZY_LOAD_DOCUMENTS lists paths opted in below the threshold.
     */
    public static final String NON_LAZY_LOAD_DOCUMENTS = "document.nonlazyLoad";

    private DleModel model;

    private StrictMap<String, String> parameters;

    /**
     * Is true when document is lazy loaded, otherwise false.
     * Null if not initialized for current view yet.
     */
    @Nullable private Boolean documentLazyLoad;

    /**
     * Id of the displayed document revision.
     */
    private String currentDocumentRevision;

    /**
     * Determines if lazy load is allowed by settings.
     * Null means undefined.
     */
    @Nullable private Boolean serverLazyLoad;

    private DleLazyLoadParams() {
        // GWT
    }

    public DleLazyLoadParams(@NotNull DleModel model, @NotNull StrictMap<String, String> parameters) {
        this.model = model;
        this.parameters = parameters;
    }

    public void initialize(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument displayDocument) {
        // A requested revision pins the view to that revision; otherwise the id of the latest
        // revision is used.
        if (displayDocument.getReference().requestedRevision() != null) {
            this.currentDocumentRevision = displayDocument.getReference().requestedRevision();
        } else {
            this.currentDocumentRevision = transaction.revisions().getLatestRevision().fields().id().get();
        }

        // lazy load configuration is not allowed to change after load
        if (this.documentLazyLoad != null) {
            return;
        }

        boolean lazyLoadEnabled = transaction.context().config().documentLazyLoad();
        // Once recorded, the server flag takes precedence over the configuration value, so a flag
        // set through setServerLazyLoad is respected.
        if (this.serverLazyLoad != null) {
            lazyLoadEnabled = this.serverLazyLoad.booleanValue();
        } else {
            this.serverLazyLoad = Boolean.valueOf(lazyLoadEnabled);
        }

        // lazy load is not supported when a language is selected
        if (model.getNavigationHelper().getLanguage() != null) {
            lazyLoadEnabled = false;
        }

        if (lazyLoadEnabled) {
            // Even when lazy load is allowed, the document itself may still be shown fully,
            // depending on the request parameter or the profile lists.
            this.documentLazyLoad = Boolean.valueOf(statusFromParameters(displayDocument));
        } else {
            this.documentLazyLoad = false;
        }
    }

    @Nullable
    public Boolean isServerLazyLoad() {
        return this.serverLazyLoad;
    }

    public void setServerLazyLoad(@Nullable Boolean serverLazyLoad) {
        this.serverLazyLoad = serverLazyLoad;
    }

    @Override
    public boolean isDocumentLazyLoad() {
        // Reads the flag set by initialize or setDocumentLazyLoad; before either of them runs, the
        // field is null.
        return ObjectUtils.notNull(this.documentLazyLoad).booleanValue();
    }

    public void setDocumentLazyLoad(boolean documentLazyLoad) {
        this.documentLazyLoad = documentLazyLoad;
    }

    public void update(@NotNull DleLazyLoadParams upToDateParams) {
        this.model = upToDateParams.model;
        this.parameters = upToDateParams.parameters;

        // lazy load flags already determined are kept, only the revision is taken over
        this.currentDocumentRevision = upToDateParams.getCurrentDocumentRevision();
    }

    @Override
    @NotNull
    public String getCurrentDocumentRevision() {
        return this.currentDocumentRevision;
    }

    /**
     * An explicit lazyLoad parameter is parsed with Boolean.valueOf, so any value other than true
     * (in any case) means false. The choice is saved to the profile lists before it is returned.
     */
    private boolean statusFromParameters(@NotNull InternalDocument document) {
        final String documentPath = document.getReferenceToCurrent().toPath();
        if (this.parameters.containsKey(LAZY_LOAD_PARAMETER)) {
            boolean value = Boolean.valueOf(this.parameters.get(LAZY_LOAD_PARAMETER)).booleanValue();
            setLazyLoadEnabled(value, documentPath, (InternalReadOnlyTransaction) document.transaction());
            return value;
        } else {
            return isLazyLoadEnabled(documentPath, (InternalReadOnlyTransaction) document.transaction(), document.getVisibleWorkItemsCount(false));
        }
    }

    /**
     * The threshold decides the default, and the matching list can flip it. With threshold 500 and
     * 500 work items the default is on, so the result is false only if the path is in the non-lazy
     * list. With 499 items, or no threshold configured, the result is true only if the path is in
     * the lazy list.
     */
    public static boolean isLazyLoadEnabled(@NotNull String documentPath, @NotNull InternalReadOnlyTransaction transaction, int workItemCount) {
        if (isLazyLoadEnabledByDefault(transaction, workItemCount)) {
            return !isDocumentInList(documentPath, NON_LAZY_LOAD_DOCUMENTS, transaction);
        } else {
            return isDocumentInList(documentPath, LAZY_LOAD_DOCUMENTS, transaction);
        }
    }

    private static boolean isLazyLoadEnabledByDefault(@NotNull InternalReadOnlyTransaction transaction, int workItemCount) {
        Integer workItemThreshold = transaction.context().config().documentLazyLoadEnabledByDefault();
        if (workItemThreshold != null && workItemCount >= workItemThreshold.intValue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing list counts as not containing the path.
     */
    private static boolean isDocumentInList(@NotNull String documentPath, @NotNull String documentListId, @NotNull InternalReadOnlyTransaction transaction) {
        @SuppressWarnings("unchecked")
        List<String> documentList = (List<String>) transaction.context().uiData().getValue(documentListId);
        return documentList != null ? documentList.contains(documentPath) : false;
    }

    /**
     * Enabling puts the path in the lazy list and removes it from the non-lazy list; disabling
     * does the reverse.
     */
    public static void setLazyLoadEnabled(boolean enable, @NotNull String documentPath, @NotNull InternalReadOnlyTransaction transaction) {
        setDocumentInList(!enable, documentPath, DleLazyLoadParams.NON_LAZY_LOAD_DOCUMENTS, transaction);
        setDocumentInList(enable, documentPath, DleLazyLoadParams.LAZY_LOAD_DOCUMENTS, transaction);
    }

    /**
     * Adds or removes the path only when needed, so a path never appears twice. The list is always
     * written back, as an empty new list when the key had no value.
     */
    private static void setDocumentInList(boolean enable, @NotNull String documentPath, @NotNull String documentListId, @NotNull InternalReadOnlyTransaction transaction) {
        @SuppressWarnings("unchecked")
        ArrayList<String> documentList = (ArrayList<String>) transaction.context().uiData().getValue(documentListId);
        if (documentList == null) {
            documentList = new ArrayList<String>();
        }
        final boolean documentInList = documentList.contains(documentPath);
        if (enable && !documentInList) {
            documentList.add(documentPath);
        } else if (!enable && documentInList) {
            documentList.remove(documentPath);
        }
        transaction.context().uiData().setListOfString(documentListId, documentList);
    }
}
