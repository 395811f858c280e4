/*
 * Printable model that holds two document references and their optional queries. initialize
 * renders the comparison on the server, and after that getHtml and showIn return the stored HTML.
 * Rendering opens both documents through the transaction and runs a DleComparator whose
 * pre-processor copies each work item part's external flag from the new document onto the part
 * with the same work item reference in the old document. The second constructor builds both
 * references from one document at two revisions. The query and target setters must be called
 * before initialize to take effect.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.DlePrintModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.RichTextPrintableModel;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocumentImpl;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.widget.composite.SharedFrame;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleCompareModel implements RichTextPrintableModel {
    private DocumentReference oldReference;
    @Nullable
    private String oldQuery;

    private DocumentReference newReference;
    @Nullable
    private String newQuery;
    /**
     * Defaults to COMPARE; setTarget stores only targets whose isCompare returns true.
     */
    private RichTextRenderTarget target = RichTextRenderTarget.COMPARE;

    /**
     * Null until initialize has run; getHtml and showIn return it as it is.
     */
    private String html;

    public DleCompareModel(@NotNull DocumentReference oldReference, @NotNull DocumentReference newReference) {
        super();
        this.oldReference = oldReference;
        this.newReference = newReference;
    }

    @NotNull
    public DleCompareModel setOldQuery(@Nullable final String oldQuery) {
        this.oldQuery = oldQuery;
        return this;
    }

    @NotNull
    public DleCompareModel setNewQuery(@Nullable final String newQuery) {
        this.newQuery = newQuery;
        return this;
    }


    /**
     * Both references keep the space and name of the given reference and differ only in revision;
     * the queries stay null unless they are set afterwards.
     */
    public DleCompareModel(@NotNull DocumentReference reference, @NotNull String oldRevision, @NotNull String newRevision) {
        oldReference =
                new DocumentReference(reference.spaceReference(), reference.name(), oldRevision,
                        null);
        newReference =
                new DocumentReference(reference.spaceReference(), reference.name(), newRevision,
                        null);
    }


    public DleCompareModel setTarget(@NotNull RichTextRenderTarget target) {
        // A target whose isCompare is false is rejected with IllegalArgumentException before
        // anything is stored.
        if (!target.isCompare()) {
            throw new IllegalArgumentException("Invalid rendering target. Compare target is expected.");
        }
        this.target = target;
        return this;
    }

    @SuppressWarnings("unused")
    private DleCompareModel() {
    }

    @Override
    @NotNull
    public String getUrl() {
        // Uses the same print URL as DlePrintModel.
        return DlePrintModel.getPrintUrl();
    }

    @Override
    @NotNull
    public String getHtml() {
        return html;
    }

    @Override
    public void showIn(@NotNull SharedFrame frame) {
        frame.setContent(html);
    }

    @NotNull
    public DocumentReference getOldReference() {
        return oldReference;
    }

    @NotNull
    public DocumentReference getNewReference() {
        return newReference;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // A new Renderer is built on each call, so the external-flag map starts empty for every
        // rendering.
        new Renderer(transaction).renderCompare();
    }

    @SuppressWarnings("synthetic-access")
    private class Renderer {
        @NotNull
        private final InternalReadOnlyTransaction transaction;
        /**
         * Filled while the new document is pre-processed and read while the old one is; this
         * depends on DleComparator rendering the new side first.
         */
        @NotNull
        private final StrictMap<WorkItemReference, Boolean> externalInNewDocument = new StrictMapImpl<WorkItemReference, Boolean>();

        public Renderer(@NotNull InternalReadOnlyTransaction transaction) {
            super();
            this.transaction = transaction;
        }

        public void renderCompare() {
            // Both getOriginal results are cast to InternalDocument, which DleComparator requires.
            final InternalDocument oldDocument = (InternalDocument)oldReference.getOriginal(transaction);
            final InternalDocument newDocument = (InternalDocument)newReference.getOriginal(transaction);
            final DleComparator comparator = new DleComparator(oldDocument, newDocument, oldQuery, newQuery, transaction);
            comparator.setTarget(target);
            comparator.setPreProcessor(new DleComparator.DlePreProcessor() {
                @Override
                public void preProcess(@NotNull ServerRichTextDocumentImpl richTextDocument, boolean oldVersionOfDocument) {
                    // Only WorkItemPart instances are touched; every other part is left as it is.
                    for (DlePart dlePart : richTextDocument.getParts().values()) {
                        if (dlePart instanceof WorkItemPart) {
                            preProcessWIPart((WorkItemPart)dlePart, oldVersionOfDocument);
                        }
                    }
                }

                private void preProcessWIPart(@NotNull WorkItemPart wiPart, boolean oldVersionOfDocument) {
                    DocumentWorkItemElementIdHandler idHander = wiPart.getIdHandler();
                    // Example: if the new document has a part for reference R with isExternal
                    // true, the map stores R→true; a later old-side part for R with isExternal
                    // false is set to true. An old-side part whose reference is not in the map
                    // keeps its own flag.
                    if (!oldVersionOfDocument) {
                        externalInNewDocument.put(idHander.getWorkItemReference(), Boolean.valueOf(idHander.isExternal()));
                    } else {
                        final Boolean external = externalInNewDocument.get(idHander.getWorkItemReference());
                        if (external != null) {
                            idHander.setExternal(external.booleanValue());
                        }
                    }
                }
            });

            // Stores the diff; from here on getHtml and showIn return it.
            html = comparator.renderDiff();
        }
    }


    @Override
    public boolean isSynchronous() {
        return false;
    }

}
