/*
 * Recognises links to rich pages, either global or inside a project, and renders them with the
 * leftover URL parameters attached. parseUrl reads the baseline, scope, space and page name from
 * the path. It pulls the revision parameter out of the map and keeps the rest in parameters, which
 * createRenderVersion and getLink later append to the link. Existence checks run inside the parsed
 * baseline through executeInBaseline when there is one. A link is accepted when the page exists,
 * or when a revision was requested and no document exists at the same space and name.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.DocumentSelector;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.RichPageSelector;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageLink extends AbstractObjectContainerModelLink<RichPage, RichPageReference, OnlyOneDefaultOption> {
    private static final String URL_PARAMETER_REVISION = "revision";

    @SuppressWarnings("unused")
    private RichPageLink() {
    }

    public RichPageLink(@NotNull ReadOnlyTransaction transaction, @Nullable String projectId) {
        super(transaction, projectId, OnlyOneDefaultOption.values());
    }

    @NotNull
    @Override
    public LinkTypeEnum type() {
        return LinkTypeEnum.richPage;
    }

    @Override
    protected boolean parseUrl(@NotNull StrictList<String> path, @NotNull StrictMap<String, String> urlParameters) {
        // Runs first so that getBaseline, used by the existence checks below, reflects this URL.
        parseBaseline(path);
        if (isGlobalPage(path) || isPageInProject(path)) {
            scope = getScope(path);
            // The last segment is the page name and the one before it is the space; a space
            // segment named wiki becomes a null space id.
            String pageName = path.get(path.size() - 1);
            String spaceName = path.get(path.size() - 2);
            spaceName = "wiki".equals(spaceName) ? null : spaceName;
            // remove takes revision out of urlParameters, so it lives only in the reference and is
            // not appended again through parameters.
            String revision = urlParameters.remove(URL_PARAMETER_REVISION);
            itemReference = new RichPageReference(createSpaceReference(spaceName), pageName, revision, null);
            parameters = urlParameters;
            // Example: a missing page with revision=5 is still accepted if no document of that
            // name exists; without a revision a missing page returns false. itemReference and
            // parameters are set even when false is returned.
            return checkExists() || (!documentExists() && revision != null);
        }
        return false;
    }

    private boolean checkExists() {
        String baseline = getBaseline();
        if (baseline != null) {
            return transaction.utils().executeInBaseline(baseline, new RunnableWithResult<Boolean>() {
                @Nullable
                @Override
                public Boolean run() {
                    return transaction.richPages().exists().reference(itemReference);
                }
            });
        } else {
            return transaction.richPages().exists().reference(itemReference);
        }
    }

    private boolean documentExists() {
        String baseline = getBaseline();
        if (baseline != null) {
            return transaction.utils().executeInBaseline(baseline, new RunnableWithResult<Boolean>() {
                @Nullable
                @Override
                public Boolean run() {
                    return documentExistsImpl();
                }
            });
        } else {
            return documentExistsImpl();
        }
    }

    private boolean documentExistsImpl() {
        // Only project-scoped spaces are probed; with a null project id the result is false.
        if (itemReference.spaceReference().projectId() != null) {
            DocumentReference docReference =
                    new DocumentReference(itemReference.spaceReference(), itemReference.name(), itemReference.requestedRevision(), null);
            if (transaction.documents().exists().reference(docReference)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    protected RichPageReference createReference(@NotNull String name, @Nullable String spaceId, @Nullable String baseline) {
        // Here the baseline argument becomes the reference's revision.
        return new RichPageReference(createSpaceReference(spaceId), name, baseline, null);
    }

    @NotNull
    @Override
    protected String getPrototype() {
        return "richPage";
    }

    @Nullable
    @Override
    protected Renderer<?> createRenderVersion(@NotNull RichPage object, @NotNull OnlyOneDefaultOption type) {
        if (type == OnlyOneDefaultOption.DEFAULT) {
            // Appends the parameters left over from parseUrl to the rendered page; DEFAULT is the
            // only option that renders.
            return object.render().additionalUrlParameters(parameters).withIcon(true);
        }
        return null;
    }

    @Override
    @NotNull
    protected PortalLink getLink(@NotNull HtmlContentBuilder sb) {
        // The same leftover parameters are appended to the portal link.
        return itemReference.createLink(sb.context()).additionalParameters(parameters);
    }
}
