/*
 * Adds a document name on top of the project and space settings, and resolves the three together
 * into a rich page or document for subclasses. The name defaults to the rendered page's name. It
 * is cleared whenever the space or project changes, so a chain must end with name() after
 * project() and space(). Subclasses call checkDocumentName first, then the lookup methods, which
 * read through the context transaction.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsWithDocumentBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsWithProjectBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsWithSpaceBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JsActionsWithDocumentBuilderImpl<T extends JsActionsWithDocumentBuilder & JsActionsWithSpaceBuilder & JsActionsWithProjectBuilder> extends JsActionsWithSpaceBuilderImpl<T>
        implements JsActionsWithDocumentBuilder<T> {

    /**
     * Null when the context has no page, and after project() or space() until name() is called
     * again.
     */
    @Nullable
    protected String documentName;

    public JsActionsWithDocumentBuilderImpl(@NotNull RichPageRenderingContext context, @NotNull @SuppressWarnings("rawtypes") InternalHtmlBuilderTarget target) {
        super(context, target);
        RichPage richPage = context.page();
        // Defaults to the name of the page being rendered, matching the space id default set by
        // the superclass constructor.
        documentName = richPage == null ? null : richPage.fields().pageName().get();
    }

    @Override
    @NotNull
    public T space(@Nullable String spaceId) {
        super.space(spaceId);
        // The previous name referred to a page in the previous space, so it is dropped and must be
        // set again.
        this.documentName = null;
        @SuppressWarnings("unchecked") T result = (T) this;
        return result;
    }

    @NotNull
    public T projectAndClearDocument(@Nullable String projectId) {
        // Resolves to the space builder's project override, which also clears the space id, so
        // both space and name end up reset.
        super.project(projectId);
        this.documentName = null;
        @SuppressWarnings("unchecked") T result = (T) this;
        return result;
    }

    @Override
    @NotNull
    public T name(@NotNull String documentName) {
        this.documentName = documentName;
        @SuppressWarnings("unchecked") T result = (T) this;
        return result;
    }

    /**
     * Precondition for getConfiguredDocument and getConfiguredRichPage, which pass the name
     * through ObjectUtils.notNull.
     */
    protected void checkDocumentName() {
        if (documentName == null) {
            throw new UserFriendlyRuntimeException("Not null document name must be defined to use current builder.");
        }
    }

    @Nullable
    protected Document getConfiguredDocument() {
        // Without a project no document reference is built and null is returned; the rich page
        // lookup below has no such guard.
        if (projectId != null) {
            SpaceReference spaceReference = getConfiguredSpaceReference();
            DocumentReference documentReference = DocumentReference.fromSpaceRelativePath(spaceReference, ObjectUtils.notNull(documentName));
            return documentReference.get(context.transaction());
        }

        return null;
    }

    @NotNull
    protected RichPage getConfiguredRichPage() {
        SpaceReference spaceReference = getConfiguredSpaceReference();
        RichPageReference richPageReference = RichPageReference.fromSpaceRelativePath(spaceReference, ObjectUtils.notNull(documentName));
        return richPageReference.get(context.transaction());
    }

    @Nullable
    protected String getConfiguredRevision(@NotNull RichPage configuredPage) {
        // Returns the viewed revision only when the context object refers to the configured page,
        // so a print of the page being viewed matches that revision; any other object, or no
        // object, gives null.
        if (this.context.object() != null) {
            ModelObjectReference currentObjectReference = ObjectUtils.notNull(this.context.object()).getReference();
            return ((Object) currentObjectReference.getCurrent()).equals(configuredPage.getReference()) ? currentObjectReference.actualRevision() : null;
        } else {
            return null;
        }
    }

    @Override
    public T project(String projectId) {
        // Routes the plain project setter through projectAndClearDocument, so every project change
        // resets the space and the document name alike.
        return this.projectAndClearDocument(projectId);
    }
}
