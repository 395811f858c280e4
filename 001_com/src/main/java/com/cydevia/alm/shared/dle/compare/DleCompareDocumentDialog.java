/*
 * Builds compare-dialog parameters from a document reference and an optional query, then shows a
 * CompareDocumentDialog inside a parent widget. When a master document reference is given, the
 * parameters also fill in the target side from it, with labels taken from the navigation helper,
 * and the dialog constructor receives true as its second argument. Each show call builds a fresh
 * dialog and unregisters the previous one from the parent first.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.DocumentUtils;
import com.cydevia.alm.shared.dle.DleNavigationHelper;
import com.cydevia.alm.ui.client.tracker.CompareDocumentParameters;
import com.cydevia.portal.js.editors.richtext.CompareDocumentDialog;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleCompareDocumentDialog {
    @NotNull
    private final DocumentReference reference;
    @Nullable
    private final String query;
    /**
     * Nullable; when it is null, only the source fields are filled and the dialog is built with
     * false as its second argument.
     */
    private final DocumentReference withMasterDocument;
    @Nullable
    private final String branchedWithQuery;
    /**
     * Holds the dialog from the last show call, so that the next call can unregister it from the
     * parent before registering its replacement.
     */
    private CompareDocumentDialog dialog;
    private DleNavigationHelper dleNavigationHelper;

    public DleCompareDocumentDialog(@NotNull DleNavigationHelper dleNavigationHelper, @NotNull DocumentReference reference, @Nullable String query, @Nullable DocumentReference withMasterDocument, @Nullable String branchedWithQuery) {
        super();
        this.dleNavigationHelper = dleNavigationHelper;
        this.reference = reference;
        this.query = query;
        this.withMasterDocument = withMasterDocument;
        this.branchedWithQuery = branchedWithQuery;
    }

    public void show(@NotNull IHTMLJsContainerWidget parentWidget) {
        final CompareDocumentParameters parameters = createParameters();
        // Null only before the first show; after that, the old dialog is removed from the parent
        // before the field is overwritten.
        if (null != dialog) {
            parentWidget.unRegisterChild(dialog);
        }
        dialog = new CompareDocumentDialog(parameters, withMasterDocument != null);

        parentWidget.registerChild(dialog);
        dialog.show();
    }

    @NotNull
    private CompareDocumentParameters createParameters() {
        final CompareDocumentParameters parameters = new CompareDocumentParameters();
        // Source side: the reference converted to the older scope form, the revision the reference
        // asks for, and the query.
        parameters.sourceDocumentScope = DocumentUtils.referenceToOldScope(reference);
        parameters.revision = reference.requestedRevision();
        parameters.query = query;
        if (withMasterDocument != null) {
            parameters.targetProjectId = withMasterDocument.projectId();
            parameters.targetSpace = withMasterDocument.spaceReference().spacePath();
            parameters.targetSpaceLabel = dleNavigationHelper.getMasterDocumentSpaceLabel();
            parameters.targetName = withMasterDocument.name();
            parameters.targetLabel = dleNavigationHelper.getMasterDocumentLabel();
            // The target revision is set to null explicitly, while the target query is the
            // branched-with query passed to the constructor.
            parameters.targetRevision = null;
            parameters.targetQuery = branchedWithQuery;
        }
        return parameters;
    }


}
