/*
 * Turns the different ways of naming a document into a DocumentReference and passes it to the
 * subclass's reference method, returning that result. A document can be named by a path, by
 * project, space and name, by a space reference and name, or by an old-API module object. The
 * selector's revision is used in every case except oldApiObject, which takes the module's own
 * revision.
 */
package com.cydevia.alm.server.api.model.document;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.DocumentSelector;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DocumentSelectorImpl<T> extends ModelObjectSelectorImpl<T, DocumentSelector<T>, DocumentReference> implements DocumentSelector<T> {
    @Override
    @NotNull
    public T path(@NotNull String path) {
        // Only the space and name are taken from the parsed path. The revision is replaced by the
        // selector's, and the last argument is null.
        DocumentReference ref = DocumentReference.fromPath(path);
        return reference(new DocumentReference(ref.spaceReference(), ref.name(), revision, null));
    }

    @Override
    @NotNull
    public final T projectSpaceAndName(@NotNull String projectId, @Nullable String spaceId, @NotNull String name) {
        // spaceId may be null and is passed to SpaceReference as it is.
        SpaceReference spaceReference = new SpaceReference(projectId, spaceId);
        return spaceReferenceAndName(spaceReference, name);
    }

    @Override
    @NotNull
    public T spaceReferenceAndName(@NotNull SpaceReference spaceReference, @NotNull String name) {
        this.checkFinished();
        if (name == null) {
            throw new IllegalArgumentException("'documentName' is null");
        }
        // finished is set only after the name check, so an IllegalArgumentException leaves it
        // unset.
        this.finished = true;
        return reference(new DocumentReference(spaceReference, name, revision, null));
    }

    @NotNull
    @Override
    @GwtIncompatible
    public T oldApiObject(@NotNull IPObject rawDocument) {
        // The raw object must be an IModule, or the cast throws ClassCastException.
        IModule document = (IModule) rawDocument;
        SpaceReference spaceReference = new SpaceReference(document.getProjectId(), document.getModuleFolder());
        // The reference keeps the module's own revision instead of the selector's revision field.
        DocumentReference ref = new DocumentReference(spaceReference, document.getModuleName(), document.getRevision(), null);
        return reference(ref);
    }
}
