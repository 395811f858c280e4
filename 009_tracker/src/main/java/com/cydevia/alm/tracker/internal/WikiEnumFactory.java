/*
 * Provides enumerations whose options are wiki pages of the project behind a context. Each option
 * id has the form "space / page", or just the page name for a page without a container;
 * getWikiPageId builds it and wrapOption splits it again to load the page, falling back to a
 * phantom option when the page cannot be found. getAvailableOptions searches the project's pages
 * with the enumeration's query argument and limit, converts them through ModuleWikiEnumFactory,
 * sorts them and wraps each as an option with the wiki icon.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumeration;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiEnumFactory extends AbstractObjectEnumFactory {

    protected static final String WIKI_ICON = "/cydevia/ria/images/topicIconsSmall/wiki1.png";
    @NotNull
    private ITrackerService trackerService;
    @NotNull
    private final IProjectService projectService;

    public WikiEnumFactory(@NotNull IProjectService projectService, @NotNull ITrackerService trackerService) {
        this.projectService = projectService;
        this.trackerService = trackerService;
    }

    public String getName() {
        return Localization.getString("definition.wikiPage");
    }

    public String getOptionalFieldName() {
        return Localization.getString("definition.query");
    }

    public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {
        return new AbstractObjectEnumeration(enumId) {
            @Override
            public IEnumOption wrapOption(String optionId) {
                return WikiEnumFactory.wrapOption(enumId, contextId, optionId, WikiEnumFactory.this.trackerService);
            }

            @Override
            public List<IEnumOption> getAvailableOptions(Object controlValue, IEnumOption currentValue) {
                List<IEnumOption> options = new ArrayList<IEnumOption>();
                // argument and limit come from the base enumeration; argument serves as the search
                // query.
                List<ModuleWikiEnumFactory.IDocumentWikiObject> wikiPages = WikiEnumFactory.getWikiPages(argument, contextId, WikiEnumFactory.this.projectService, WikiEnumFactory.this.trackerService, limit);
                ModuleWikiEnumFactory.sort(wikiPages);
                boolean currentPresent = false;
                for (ModuleWikiEnumFactory.IDocumentWikiObject wikiObject : wikiPages) {
                    if (currentValue != null && wikiObject.getId().equals(currentValue.getId())) {
                        currentPresent = true;
                    }
                    options.add(WikiEnumFactory.wrapPage(enumId, wikiObject));
                }

                // The current value is appended when the search did not return it, so an existing
                // selection stays in the list even beyond the limit.
                if (!currentPresent && currentValue != null) {
                    options.add(currentValue);
                }

                return options;
            }

            @Override
            @NotNull
            public IEnumOption wrapObject(@NotNull IPObject object) {
                if (object instanceof IWikiPage) {
                    IWikiPage page = (IWikiPage)object;
                    return WikiEnumFactory.wrapPage(enumId, page);
                } else {
                    // Only wiki pages can be wrapped; any other object type is rejected.
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    @NotNull
    protected static String getWikiPageId(@NotNull IWikiPage page) {
        ILocalId wikiId = page.getLocalId();
        ILocalId folderId = wikiId.getContainerId();
        // For a page "Specs" in folder "Design" the id is "Design / Specs"; without a container,
        // or with a container that has no name, it is just "Specs".
        String space = (folderId != null) ? folderId.getObjectName() : null;
        return (space != null) ? (space + " / " +  wikiId.getObjectName()) : wikiId.getObjectName();
    }

    @NotNull
    protected static List<ModuleWikiEnumFactory.IDocumentWikiObject> getWikiPages(@Nullable String query, @NotNull IContextId contextId, @NotNull IProjectService projectService, @NotNull ITrackerService trackerService, int limit) {
        IProject project = projectService.getProjectForContextId(contextId);
        // With no project for the context, a null project id is passed to getProjectQuery; results
        // are ordered by the ~updated key and capped at limit.
        List<IWikiPage> wikiPages =  trackerService.getDataService().searchInstances("WikiPage", getProjectQuery(project != null ? project.getId() : null, query), "~updated", limit);
        List<ModuleWikiEnumFactory.IDocumentWikiObject> result = new ArrayList<ModuleWikiEnumFactory.IDocumentWikiObject>();
        for (IWikiPage wikiPage : wikiPages) {
            // Null or unresolvable entries are skipped; each kept page is converted first and only
            // then forgotten.
            if(!isNullOrUnresolvable(wikiPage)) {
                String id = getWikiPageId(wikiPage);
                result.add(ModuleWikiEnumFactory.convertWikiPage(id, wikiPage));
                wikiPage.forget();
            }
        }
        return result;
    }

    @NotNull
    public static IEnumOption wrapPage(@NotNull String enumId, @NotNull ModuleWikiEnumFactory.IDocumentWikiObject wikiPage) {
        // Labels with the converted name including its space, followed by the appendHome suffix
        // for the page id; the option id comes from the converted object.
        String toAppend = appendHome(((IWikiPage)wikiPage.getPObject()).getId());
        return new EnumOption(enumId, wikiPage.getId(), wikiPage.getNameWithSpace() + toAppend, 0, false,
                getExtendedProperties(wikiPage.getPObject(), WIKI_ICON, null));
    }

    @NotNull
    public static IEnumOption wrapPage(@NotNull String enumId, @NotNull IWikiPage wikiPage) {
        // Here the option id is built by getWikiPageId, in the form wrapOption expects.
        String toAppend = appendHome(wikiPage.getId());
        return new EnumOption(enumId, getWikiPageId(wikiPage), wikiPage.getTitleWithSpace() + toAppend, 0, false,
                getExtendedProperties(wikiPage, WIKI_ICON, null));
    }

    @NotNull
    protected static IEnumOption wrapOption(@NotNull String enumId, @NotNull IContextId contextId, @NotNull String optionId, @NotNull ITrackerService trackerService) {
        // Splitting happens at the first " / " only: "Design / Specs / v2" gives space Design and
        // page "Specs / v2", while "Specs" alone falls into the _default space.
        String[] splittedOptionId = optionId.split(" / ", 2);
        String space = "_default";
        String pageName = null;

        if(splittedOptionId.length == 2) {
            space =  getTrimmed(splittedOptionId[0]);
            pageName =  getTrimmed(splittedOptionId[1]);
        } else {
            pageName =  getTrimmed(splittedOptionId[0]);
        }

        // The page is looked up as a WikiPage contained in a moduleFolder named after the space,
        // within the given context.
        ILocalId spaceId = LocalId.getLocalId("moduleFolder", space);
        ILocalId pageId = LocalId.getLocalIdWithContainer("WikiPage", spaceId, pageName);
        IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, pageId);

        IWikiPage wikipage = (IWikiPage) trackerService.getDataService().getInstance(objectId);
        // A page that does not exist or cannot be resolved still yields an option, a phantom
        // carrying the raw option id.
        if (wikipage != null && !wikipage.isUnresolvable()) {
            return wrapPage(enumId, wikipage);
        } else {
            return createPhantomOption(enumId, optionId);
        }
    }

    @NotNull
    private static String getTrimmed(@Nullable String str) {
        return str == null ? "" : str.trim();
    }

}
