/*
 * Turns the rich pages of the project behind a context into enumeration options. getEnumeration
 * returns an anonymous enumeration whose three hooks call the static helpers here: wrapOption
 * turns a stored option id back into a page, getRichPages searches for candidate pages, and
 * wrapPage turns a page into an option. Option ids are "space / name" strings built by
 * getRichPageId, and wrapOption splits them on the same " / " separator, so the two must stay in
 * step. An id whose page cannot be resolved becomes a phantom option instead of an error.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumeration;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageEnumFactory extends AbstractObjectEnumFactory {

    /**
     * Icon path placed in the extended properties of every option built by either wrapPage
     * overload.
     */
    protected final static String PAGE_ICON = "/cydevia/ria/images/topicIconsSmall/richpage.png";

    /**
     * Both services are kept in fields so the anonymous enumeration can pass them on to the static
     * helpers.
     */
    public RichPageEnumFactory(@NotNull IProjectService projectService, @NotNull ITrackerService pTrackerService) {
        this.projectService = projectService;
        trackerService = pTrackerService;
    }

    @Override
    public String getName() {
        return Localization.getString("field.RichPage._proto.label");
    }

    @Override
    public String getOptionalFieldName() {
        // use search field translation
        return Localization.getString("definition.query");
    }

    @Override
    public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {
        return new AbstractObjectEnumeration(enumId) {

            @Override
            public IEnumOption wrapOption(String optionId) {
                return RichPageEnumFactory.wrapOption(enumId, contextId, optionId, projectService, trackerService);
            }

            // Searches with the enumeration's argument and limit, sorts the hits, then wraps each
            // one. If the current value is not among the hits it is appended last so the selection
            // stays visible; with a limit of 10 that misses the current page, the list has 11
            // options.
            @Override
            public List getAvailableOptions(Object controlValue, IEnumOption currentValue) {
                List<IEnumOption> options = new ArrayList<IEnumOption>();
                List<ModuleWikiEnumFactory.IDocumentWikiObject> richPages = getRichPages(argument, contextId, projectService, trackerService, limit);
                ModuleWikiEnumFactory.sort(richPages);
                boolean currentPresent = false;
                for (ModuleWikiEnumFactory.IDocumentWikiObject richPageObject : richPages) {
                    // Matching is by id, so the current option must carry the same "space / name"
                    // id that getRichPageId produces.
                    if (currentValue != null && richPageObject.getId().equals(currentValue.getId())) {
                        currentPresent = true;
                    }
                    options.add(wrapPage(enumId, richPageObject));
                }
                if (!currentPresent && currentValue != null) {
                    options.add(currentValue);
                }
                return options;
            }

            // Only rich pages can be wrapped; any other object raises IllegalArgumentException.
            @Override
            @NotNull
            public IEnumOption wrapObject(@NotNull IPObject object) {
                if (object instanceof IRichPage) {
                    IRichPage page = (IRichPage) object;
                    return wrapPage(enumId, page);
                }
                throw new IllegalArgumentException();
            }

        };
    }

    /**
     * Builds the option id from the local id: container name, " / ", page name. A page "Home" in
     * container "Docs" gives "Docs / Home"; with no container or no container name it is just
     * "Home".
     */
    @NotNull
    protected static String getRichPageId(@NotNull IRichPage page) {
        final ILocalId pageId = page.getLocalId();
        ILocalId folderId = pageId.getContainerId();
        final String space = folderId != null ? folderId.getObjectName() : null;
        return space != null ? new StringBuilder(space).append(" / ").append(pageId.getObjectName()).toString() : pageId.getObjectName();
    }

    /**
     * A context without a project passes a null project id to getProjectQuery. Hits are sorted by
     * "~updated" and capped at limit. Null or unresolvable pages are skipped, and forget() is
     * called on each page only after its wrapper has been built.
     */
    @NotNull
    protected static List<ModuleWikiEnumFactory.IDocumentWikiObject> getRichPages(final @Nullable String query, final @NotNull IContextId contextId,
            final @NotNull IProjectService pProjectService, final @NotNull ITrackerService pTrackerService, final int limit) {
        final IProject project = pProjectService.getProjectForContextId(contextId);
        List<ModuleWikiEnumFactory.IDocumentWikiObject> result = new ArrayList<ModuleWikiEnumFactory.IDocumentWikiObject>();
        List<IRichPage> richPages = pTrackerService.getDataService().searchInstances("RichPage", getProjectQuery(project != null ? project.getId() : null, query), "~updated",
                limit);
        for (IRichPage richPage : richPages) {
            if (!isNullOrUnresolvable(richPage)) {
                String id = getRichPageId(richPage);
                result.add(ModuleWikiEnumFactory.convertRichPage(id, richPage));
                richPage.forget();
            }
        }
        return result;
    }

    @NotNull
    public static IEnumOption wrapPage(@NotNull String enumId, @NotNull IRichPage richPage) {
        return new EnumOption(enumId, getRichPageId(richPage), richPage.getTitleWithSpace(), 0, false, getExtendedProperties(richPage, PAGE_ICON, null));
    }

    @NotNull
    public static IEnumOption wrapPage(@NotNull String enumId, @NotNull ModuleWikiEnumFactory.IDocumentWikiObject richPage) {
        return new EnumOption(enumId, richPage.getId(), richPage.getNameWithSpace(), 0, false, getExtendedProperties(richPage.getPObject(), PAGE_ICON, null));
    }

    @NotNull
    protected static IEnumOption wrapOption(final @NotNull String enumId, final @NotNull IContextId contextId, final @NotNull String optionId,
            final @NotNull IProjectService pProjectService, final @NotNull ITrackerService pTrackerService) {
        final IProject project = pProjectService.getProjectForContextId(contextId);
        final String projectId = project == null ? null : project.getId();

        // The split limit of 2 means only the first separator counts: "Docs / A / B" gives space
        // "Docs" and name "A / B". With no separator the space stays "_default". Only the name is
        // trimmed.
        String[] splittedOptionId = optionId.split(" / ", 2);
        String space = "_default";
        String pageName = null;

        if (splittedOptionId.length == 2) {
            space = splittedOptionId[0];
            pageName = StringUtils.getEmptyIfNull(splittedOptionId[1]).trim();
        } else {
            pageName = StringUtils.getEmptyIfNull(splittedOptionId[0]).trim();
        }

        final IRichPage richPage = pTrackerService.getRichPageManager().getRichPage().project(projectId).spaceAndName(space, pageName);
        // Unresolvable pages keep their original id in a phantom option, so stored values still
        // show.
        if (richPage.isUnresolvable()) {
            return createPhantomOption(enumId, optionId);
        }
        return wrapPage(enumId, richPage);
    }

    @NotNull
    private final ITrackerService trackerService;

    @NotNull
    private final IProjectService projectService;
}
