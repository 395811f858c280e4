/*
 * Supplies the export dialog page with the document to export, an optional filter and revision
 * that may be null, and a flag for showing only the review type.
 */
package com.cydevia.alm.tracker.web.js.internal.roundtrip;

import com.cydevia.alm.shared.api.model.document.DocumentReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RoundTripExportDialogConfig {
    @NotNull
    DocumentReference getDocumentReference();

    @Nullable
    String getFilter();

    @Nullable
    String getRevision();

    boolean showOnlyReviewType();
}
