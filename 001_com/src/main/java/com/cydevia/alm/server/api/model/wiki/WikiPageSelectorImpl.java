/*
 * Builds a wiki page reference from a path, from a project plus space and page name, or from an
 * existing tracker page, and passes it to the inherited reference(...) to produce the result.
 * project(...) only stores an id that a later spaceAndName(...) reads, so it must come before that
 * call. Each path carries the inherited revision into the new reference. The mutating calls first
 * run the inherited checkFinished(), and spaceReferenceAndName sets finished itself.
 */
package com.cydevia.alm.server.api.model.wiki;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageSelector;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WikiPageSelectorImpl<T> extends ModelObjectSelectorImpl<T, WikiPageSelector<T>, WikiPageReference> implements WikiPageSelector<T> {

    private String projectId;

    @Override
    @NotNull
    public final WikiPageSelector<T> project(@Nullable String projectId) {
        checkFinished();
        // Null is accepted; the stored id is read only by spaceAndName, which wraps it in a
        // SpaceReference.
        this.projectId = projectId;
        return this;
    }

    @Override
    @NotNull
    public final T path(@NotNull final String pagePath) {
        // The parsed reference is rebuilt so that the selector's own revision replaces whatever
        // revision fromPath produced.
        WikiPageReference reference = WikiPageReference.fromPath(pagePath);
        return reference(new WikiPageReference(reference.spaceReference(), reference.name(), revision, null));
    }

    @Override
    @NotNull
    public final T spaceAndName(@Nullable final String spaceId, @NotNull final String pageName) {
        // projectId is whatever project(...) stored earlier, or null if it was never called.
        return spaceReferenceAndName(new SpaceReference(projectId, spaceId), pageName);
    }

    @Override
    @NotNull
    public T spaceReferenceAndName(@NotNull SpaceReference spaceReference, @NotNull String pageName) {
        checkFinished();
        if (pageName == null) {
            throw new IllegalArgumentException("'pageName' is null");
        }
        // Set before building the reference, so any later selector call reaches checkFinished()
        // with the selector already finished.
        finished = true;
        return reference(new WikiPageReference(spaceReference, pageName, revision, null));
    }

    @Override
    @NotNull
    @GwtIncompatible
    public T oldApiObject(@NotNull IPObject wikiPage) {
        IWikiPage page = (IWikiPage) wikiPage;
        // The chain sets revision and project before spaceAndName, which relies on projectId
        // already being stored; it ends in spaceReferenceAndName, which finishes the selector.
        return revision(page.getRevision()).project(page.getProjectId()).spaceAndName(page.getSpaceId(), page.getPageName());
    }

}
