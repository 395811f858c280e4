/*
 * Links to wiki documents inside a project, with only the DEFAULT option. parseUrl accepts
 * project/<project>/wiki/[space/]name with either no parameters or only a revision. It builds a
 * DocumentReference and accepts the URL only if that document exists; when a baseline is set, the
 * check runs inside it. createReference builds the same kind of reference when an element is read.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentLink extends AbstractObjectContainerModelLink<Document, DocumentReference, OnlyOneDefaultOption> {

    private static final String URL_PARAMETER_REVISION = "revision";

    private DocumentLink() {
        super();
    }

    public DocumentLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        super(transaction, currentProjectId, OnlyOneDefaultOption.values());
    }

    @Override
    @NotNull
    public LinkTypeEnum type() {
        return LinkTypeEnum.document;
    }

    @Override
    protected boolean parseUrl(@NotNull StrictList<String> pathParts, @NotNull StrictMap<String, String> parameters) {
        parseBaseline(pathParts);
        // For example, project/P1/wiki/Home?revision=5 passes, while any parameter other than
        // revision, or more than one parameter, rejects the URL.
        if (isPageInProject(pathParts) && (parameters.isEmpty() || (parameters.size() == 1 && parameters.containsKey(URL_PARAMETER_REVISION)))) {
            scope = new ScopeFactoryImpl().project(pathParts.get(1));
            String name = pathParts.get(pathParts.size() - 1);
            // The part before the page name is the space. When that part is wiki itself there is
            // no space segment, so null is used: project/P1/wiki/Home gives no space, and
            // project/P1/wiki/Specs/Home gives Specs.
            String spaceName = pathParts.get(pathParts.size() - 2);
            spaceName = WIKI.equals(spaceName) ? null : spaceName;
            String revision = parameters.get(URL_PARAMETER_REVISION);
            itemReference = new DocumentReference(createSpaceReference(spaceName), name, revision, null);
            // The scope and reference stay set even when the document does not exist and false is
            // returned.
            return checkExists();
        }
        return false;
    }

    private boolean checkExists() {
        String baseline = getBaseline();
        if (baseline != null) {
            // With a baseline, the existence check runs inside it, so the document is looked for
            // as it was in that baseline.
            return transaction.utils().executeInBaseline(baseline, new RunnableWithResult<Boolean>() {
                
                @Override
                @Nullable
                public Boolean run() {
                    return transaction.documents().exists().reference(itemReference);
                }
            });
        }
        return transaction.documents().exists().reference(itemReference);
    }

    @Override
    @NotNull
    protected DocumentReference createReference(@NotNull String name, @Nullable String spaceName, @Nullable String revision) {
        // Builds the same reference shape as parseUrl, with a null fourth argument.
        return new DocumentReference(createSpaceReference(spaceName), name, revision, null);
    }

    @Override
    @NotNull
    protected String getPrototype() {
        return "document";
    }

    @Override
    @Nullable
    protected Renderer<?> createRenderVersion(@NotNull Document item, @NotNull OnlyOneDefaultOption option) {
        // Only DEFAULT renders, with an icon; any other option gets null and is left out.
        if (option == OnlyOneDefaultOption.DEFAULT) {
            return item.render().withIcon(true);
        }
        return null;
    }

}
