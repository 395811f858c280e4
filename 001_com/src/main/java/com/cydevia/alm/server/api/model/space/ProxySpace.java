/*
 * Represents a project space backed by a folder and a read-only transaction, and answers questions
 * about the space's content. Whether the space exists is asked through the transaction's spaces
 * existence selector. Page and document listings and name checks go to the wiki tree provider, the
 * module data provider and the tracker service's rich page manager. Title and label come from the
 * folder, and rendering writes the label as plain text. The constructor and getReference require
 * the transaction to be unfinished.
 */
package com.cydevia.alm.server.api.model.space;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.server.api.model.ModelEntityImpl;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.internal.shared.navigation.PageDocumentInfo;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxySpace extends ModelEntityImpl implements InternalSpace {

    @NotNull
    private final SpaceReference reference;
    @NotNull
    private final InternalReadOnlyTransaction transaction;
    @NotNull
    private final IFolder folder;

    /**
     * Looked up from the platform once, when the class initializes, and shared by all instances.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    public ProxySpace(@NotNull SpaceReference reference, @NotNull InternalReadOnlyTransaction transaction, @NotNull IFolder folder) {
        // Construction fails when the transaction is already finished.
        transaction.checkNotFinished();
        this.reference = reference;
        this.transaction = transaction;
        this.folder = folder;
    }

    @Override
    @NotNull
    public SpaceReference getReference() {
        transaction.checkNotFinished();
        return reference;
    }

    @Override
    public boolean isUnresolvable() {
        // The space is resolvable only when its path is found for its project; the selector's
        // Boolean result is unboxed and negated.
        return !((boolean) transaction.spaces().exists().project(reference.projectId()).space(reference.spacePath()));
    }

    @Override
    @NotNull
    public ImmutableStrictList<PageDocumentInfo> getPagesAndDocuments() {
        String projectId = reference.projectId();
        String spaceId = reference.spacePath();

        Collection<PageDocumentInfo> wikiPages = WikiTreeProvider.getWikiPages(projectId, spaceId);
        Collection<PageDocumentInfo> richPages = WikiTreeProvider.getRichPages(projectId, spaceId);
        Collection<PageDocumentInfo> newModules = WikiTreeProvider.getNewModules(projectId, spaceId);

        // Wiki pages, rich pages and new modules are merged into one list in the order that
        // sortPagesAndModules returns, then wrapped in an immutable list.
        ArrayList<PageDocumentInfo> names = WikiTreeProvider.sortPagesAndModules(wikiPages, richPages, newModules);
        return new ImmutableStrictList<PageDocumentInfo>(names);
    }

    @Override
    public boolean pageOrDocumentExists(@NotNull String name) {
        // The name _index, in any letter case, counts as existing without any lookup.
        if ("_index".equalsIgnoreCase(name)) {
            return true;
        }

        String projectId = reference.projectId();
        String spacePath = reference.spacePath();

        // Checks short-circuit in order. First comes a module check, made only when the project id
        // is non-null. Then comes a rich page check. Last comes a wiki page check, which looks for
        // a PageDocumentInfo built from the name with a null second argument.
        if (projectId != null && ModulesDataProvider.checkIfModuleExists(projectId, spacePath, name)
                || ((boolean) trackerService.getRichPageManager().exists().project(projectId).spaceAndName(spacePath, name))
                || WikiTreeProvider.getWikiPages(projectId, spacePath).contains(new PageDocumentInfo(name, null))) {
            return true;
        }

        return false;
    }

    @Override
    @NotNull
    public SharedModelEntityItem<SpaceReference> asSharedItem() {
        // The shared item carries the folder's title or name as its display text.
        return new SharedModelEntityItem<SpaceReference>(folder.getTitleOrName(), getReference());
    }

    @Override
    @Nullable
    public String title() {
        return folder.getTitle();
    }

    @Override
    @NotNull
    public String label() {
        return folder.getTitleOrName();
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> render() {
        // This renderer writes only the label text, with no link or markup.
        return new EmptyRenderer(transaction.context()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                builder.text(label());
            }
        };
    }

    @Override
    @NotNull
    public ModelPermissions can() {
        // Permissions are reported as allowed with no check.
        return ModelPermissions.ALLOWED;
    }

    @Override
    @NotNull
    public ReadOnlyTransaction transaction() {
        return transaction;
    }

}
