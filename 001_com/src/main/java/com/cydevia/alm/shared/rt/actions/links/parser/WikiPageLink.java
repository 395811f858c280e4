/*
 * Turns wiki page URLs into smart hyperlinks. parseUrl strips an optional baseline prefix and
 * accepts only global or in-project page paths. It takes the last path part as the page name and
 * the one before it as the space. It accepts the link only when no document or rich page with that
 * name exists in that space, checking inside the baseline when one is set. Rendered pages and
 * portal links both carry the leftover URL parameters and the hash.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiPageLink extends AbstractObjectContainerModelLink<WikiPage, WikiPageReference, OnlyOneDefaultOption> {

    private static final String URL_PARAMETER_REVISION = "rev"; //$NON-NLS-1$

    public WikiPageLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        super(transaction, currentProjectId, OnlyOneDefaultOption.values());
    }

    private WikiPageLink() {
    }

    @Override
    public @NotNull LinkTypeEnum type() {
        return LinkTypeEnum.wikiPage;
    }

    @Override
    protected boolean parseUrl(@NotNull final StrictList<String> pathParts,
            @NotNull final StrictMap<String, String> parameters) {
        // Must come before the path-shape checks, because it removes the "baseline/<name>" prefix
        // those checks would otherwise see.
        parseBaseline(pathParts);
        if (isGlobalPage(pathParts) || isPageInProject(pathParts)) {
            scope = getScope(pathParts);
            // For a path ending in "Specs","Intro", the name is "Intro" and the space is "Specs";
            // for one ending in "wiki","Intro", the space becomes null.
            String name = pathParts.get(pathParts.size() - 1);
            String spaceName = pathParts.get(pathParts.size() - 2);
            spaceName = "wiki".equals(spaceName) ? null : spaceName; //$NON-NLS-1$

            // Removing "rev" stops it from being passed again as an extra URL parameter when
            // rendering; it is null when absent.
            final String revision = parameters.remove(URL_PARAMETER_REVISION);
            // "_index" in a named space is rejected before any reference is built; in the null
            // space it is accepted.
            if (spaceName != null && "_index".equals(name)) { //$NON-NLS-1$
                return false;
            }
            itemReference = new WikiPageReference(createSpaceReference(spaceName), name, revision, null);
            this.parameters = parameters;

            // A name that matches an existing document or rich page makes parseUrl return false,
            // although itemReference and parameters stay assigned.
            if (!documentOrRichPageExists()) {
                return true;
            }
        }
        return false;
    }

    private boolean documentOrRichPageExists() {
        String baseline = getBaseline();
        if (baseline != null) {
            return transaction.utils().executeInBaseline(baseline, new RunnableWithResult<Boolean>() {

                @Override
                public @Nullable Boolean run() {
                    return documentOrRichPageExistsImpl();
                }
            });
        } else {
            return documentOrRichPageExistsImpl();
        }
    }

    private boolean documentOrRichPageExistsImpl() {
        // Documents are checked only when the space has a project id; rich pages are checked in
        // every case.
        if (itemReference.spaceReference().projectId() != null) {
            DocumentReference documentReference = new DocumentReference(itemReference.spaceReference(),
                    itemReference.name(),
                    itemReference.requestedRevision(), null);
            if (transaction.documents().exists().reference(documentReference)) {
                return true;
            }
        }
        RichPageReference richPageReference = new RichPageReference(itemReference.spaceReference(),
                itemReference.name(),
                itemReference.requestedRevision(), null);
        return transaction.richPages().exists().reference(richPageReference);
    }

    @Override
    protected @NotNull WikiPageReference createReference(@NotNull String name, @Nullable String spaceName, @Nullable String revision) {
        // Builds the reference from the space as well as the name, unlike the single-project link
        // types.
        return new WikiPageReference(createSpaceReference(spaceName), name, revision, null);
    }

    @Override
    protected @NotNull String getPrototype() {
        return "wikiPage"; //$NON-NLS-1$
    }

    @Override
    protected @Nullable Renderer<?> createRenderVersion(@NotNull WikiPage wikiPage, @NotNull OnlyOneDefaultOption option) {
        if (option == OnlyOneDefaultOption.DEFAULT) {
            return wikiPage.render().additionalUrlParameters(parameters).hash(hash).withIcon(true);
        }
        // Any option other than DEFAULT yields no renderer.
        return null;
    }

    @Override
    protected @NotNull PortalLink getLink(@NotNull HtmlContentBuilder htmlBuilder) {
        // Built from the reference alone, so the page itself does not have to be loaded to produce
        // the link.
        return itemReference.createLink(htmlBuilder.context()).additionalParameters(parameters).hash(hash);
    }

}
