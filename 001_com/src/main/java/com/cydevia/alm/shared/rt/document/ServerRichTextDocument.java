/*
 * Describes a server-side document made of DlePart parts. The document renders into an HtmlBuilder
 * and can be turned into a ClientRichTextDocument for the editor. It can also produce the changes
 * that merge a client-edited copy back into it.
 */
package com.cydevia.alm.shared.rt.document;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.changes.DleClientChanges;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.rt.RichTextRenderable;
import com.cydevia.alm.shared.rt.parts.EditablePartContainer;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServerRichTextDocument extends EditablePartContainer<DlePart>, RichTextRenderable<HtmlBuilder> {

    @NotNull
    DocumentReference getDocumentReference();

    @NotNull
    ClientRichTextDocument toClientRichTextDocument();

    /**
     * clientDocument is the edited copy, compared against this document to produce
     * DleClientChanges.
     */
    @NotNull
    DleClientChanges createDocumentMerger(@NotNull DlePersistContext context, @NotNull ServerRichTextDocument clientDocument);

    /**
     * Read-only view of a document's parts keyed by id; ServerPartsImpl adds put on top of it.
     */
    interface Parts {

        /**
         * Null when no part has the given id.
         */
        @Nullable
        DlePart get(@NotNull String ID);

        boolean has(@NotNull String id);

        @NotNull
        ImmutableStrictList<String> ids();

        @NotNull
        ImmutableStrictList<DlePart> values();

        boolean isEmpty();
    }

    @NotNull
    Parts getParts();

    @NotNull
    PartIdGenerator getIdGenerator();

    void cleanUp();

}
