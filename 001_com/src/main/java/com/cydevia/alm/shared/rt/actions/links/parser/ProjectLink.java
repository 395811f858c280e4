/*
 * Link type for a project's home page. parseUrl accepts only project/<id>/home and records a
 * ProjectReference. Rendering then shows either the project itself with its icon or, for the short
 * option, the Home page of the project's space, with a rich page preferred over a wiki page.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.project.ProjectReference;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectLink extends AbstractObjectModelLink<Project, ProjectReference, ShortAndLongOption> {
    
    @SuppressWarnings("unused")
    private ProjectLink() {
    }
    
    public ProjectLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        super(transaction, currentProjectId, ShortAndLongOption.values());
    }
    
    @Override
    @NotNull
    public LinkTypeEnum type() {
        return LinkTypeEnum.project;
    }

    @Override
    protected boolean parseUrl(@NotNull StrictList<String> pathParts, @NotNull StrictMap<String, String> parameters) {
        this.parseBaseline(pathParts);
        // Exactly three parts are required, and only "home" has trailing whitespace trimmed.
        // Example: [project, P, home] is accepted with reference P, while [project, P, home, x] or
        // [project, " ", home] is rejected.
        if (pathParts.size() == 3 && "project".equals(pathParts.get(0))
                && "home".equals(StringUtils.trimEnd(pathParts.get(2)))) {
            String projectId = pathParts.get(1);
            if (!StringUtils.isEmptyTrimmed(projectId)) {
                this.itemReference = new ProjectReference(projectId, null, null);
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    protected String getPrototype() {
        return "project";
    }

    @Override
    @NotNull
    protected ProjectReference createReference(@NotNull String itemId, @Nullable String revision) {
        // Here the item id is the project id, and the revision is passed through.
        return new ProjectReference(itemId, revision, null);
    }

    @Override
    @Nullable
    protected Renderer<?> createRenderVersion(@NotNull Project item, @NotNull ShortAndLongOption option) {
        if(option == ShortAndLongOption.LONG) {
            return item.render().withIcon(true);
        } else if(option == ShortAndLongOption.SHORT) {
            // The project's id serves as the space reference for its Home page.
            SpaceReference spaceReference = new SpaceReference(item.getReferenceToCurrent().id(), null);
            RichPageReference richPageReference = new RichPageReference(spaceReference, "Home", null, null);
            // Checking that the page exists first lets a missing Home rich page fall back to the
            // wiki page of the same name.
            if(this.transaction.richPages().exists().reference(richPageReference)) {
                RichPage richPage = this.transaction.richPages().getBy().reference(richPageReference);
                return richPage.render().withIcon(true);
            } else {
                WikiPageReference wikiPageReference = new WikiPageReference(spaceReference, "Home", null, null);
                WikiPage wikiPage = this.transaction.wikiPages().getBy().reference(wikiPageReference);
                return wikiPage.render().withIcon(true);
            }
        }
        return null;
    }
    
}
