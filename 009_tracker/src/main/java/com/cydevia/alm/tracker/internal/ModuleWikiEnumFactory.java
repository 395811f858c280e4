/*
 * Builds one selectable enumeration over modules, wiki pages and rich pages of a context.
 * Resolving an option id tries the module lookup first and falls through to rich pages and then
 * wiki pages while the result is a phantom option. Listing fetches each kind separately under a
 * shared limit, collects them as IDocumentWikiObject views, sorts them with items in the _default
 * space first, and wraps them as options, keeping the current value even when it was not fetched.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumeration;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleWikiEnumFactory extends AbstractObjectEnumFactory {

    @NotNull
    private ITrackerService trackerService;
    @NotNull
    private final IProjectService projectService;

    /**
     * Offset applied in sort so an item in the _default space compares below any item outside it;
     * character differences from compareToIgnoreCase stay below 65536, so adding it keeps the sign
     * fixed.
     */
    private static final int OVER_NON_ASCII_CODE = 100000;
    /**
     * Separator in option ids between space and name; convertOptionId turns the first one into a
     * slash, so Specs / Req becomes location Specs/Req.
     */
    protected static final String ID_SPLITTER = " / ";


    /**
     * Uniform view of a wiki page, module or rich page so the three kinds can be sorted and
     * wrapped together; all values are fixed at construction.
     */
    static class DocumentWikiObject implements IDocumentWikiObject {

        @NotNull
        private IPObject object;
        private String space;
        private String name;
        private String nameWithSpace;
        private String iconUrl;
        @NotNull
        private String id;

        public DocumentWikiObject(@NotNull IPObject object, 
                @NotNull String id, String space, String name, String nameWithSpace, String iconUrl) {
            this.object = object;
            this.id = id;
            this.space = space;
            this.name = name;
            this.nameWithSpace = nameWithSpace;
            this.iconUrl = iconUrl;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSpace() {
            return space;
        }

        @Override
        public String getNameWithSpace() {
            return nameWithSpace;
        }

        @Override
        public String getIconUrl() {
            return iconUrl;
        }

        @Override
        public IPObject getPObject() {
            return object;
        }
    }

    interface IDocumentWikiObject {

        String getId();

        String getName();

        String getSpace();

        String getNameWithSpace();

        String getIconUrl();

        IPObject getPObject();
    }


    /**
     * Both services are kept for the enumerations built later; wrapOption and the listing pass
     * them on to the per-kind factories.
     */
    public ModuleWikiEnumFactory(
            @NotNull IProjectService projectService,
            @NotNull ITrackerService trackerService) {
        this.projectService = projectService;
        this.trackerService = trackerService;
    }    

    /**
     * Display name and query field label come from localization keys.
     */
    @Override
    public String getName() {
        return Localization.getString("navigation.topic.documentsAndWiki");
    }    

    @Override
    public String getOptionalFieldName() {
        return Localization.getString("definition.query");
    }

    @Override
    public IEnumeration getEnumeration(String enumId, IContextId contextId) {

        return new AbstractObjectEnumeration(enumId) {

            @Override
            public IEnumOption wrapOption(String optionId) {
                IEnumOption enumOption = wrapModuleOption(enumId, contextId, optionId, projectService, trackerService);
                if (enumOption.isPhantom()) {
                    enumOption = RichPageEnumFactory.wrapOption(enumId, contextId, optionId, projectService, trackerService);
                    if (enumOption.isPhantom()) {
                        return WikiEnumFactory.wrapOption(enumId, contextId, optionId, trackerService);
                    }
                }
                return enumOption;
            }

            @SuppressWarnings("unchecked")
            @Override
            public List getAvailableOptions(Object controlValue, IEnumOption currentValue) {
                // The inherited limit is split across the three kinds: 10 gives 3 each, up to 9 in
                // total, while 1 or 2 is passed unchanged to each kind, so up to three times as
                // many can come back.
                int typeLimit = limit;
                if (limit > 2) {
                    typeLimit = limit / 3;
                }

                List<IDocumentWikiObject> wikiPages = WikiEnumFactory.getWikiPages(argument, contextId, projectService,
                        trackerService, typeLimit);
                List<IDocumentWikiObject> modules = ModuleEnumFactory.getModules(argument, contextId, projectService,
                        trackerService, typeLimit);
                List<IDocumentWikiObject> richPages = RichPageEnumFactory.getRichPages(argument, contextId,
                        projectService, trackerService, typeLimit);

                // Collections.sort is stable, so items that compare equal keep this wiki, module,
                // rich page order.
                List<IDocumentWikiObject> documentWikiObjects = new ArrayList<IDocumentWikiObject>(wikiPages);
                documentWikiObjects.addAll(modules);
                documentWikiObjects.addAll(richPages);

                ModuleWikiEnumFactory.sort(documentWikiObjects);

                List<IEnumOption> options = new ArrayList<IEnumOption>();
                // A current value whose id is missing from the fetched list is appended after the
                // sorted options, so the selection stays shown.
                boolean currentPresent = false;                
                for (IDocumentWikiObject docWikiObject : documentWikiObjects) {
                    if (currentValue != null && docWikiObject.getId().equals(currentValue.getId())) {
                        currentPresent = true;
                    }
                    options.add(wrapDocWiki(enumId, docWikiObject));
                }
                if (!currentPresent && currentValue != null) {
                    options.add(currentValue);
                }

                return options;
            }

            @Override
            @NotNull
            public IEnumOption wrapObject(@NotNull IPObject object) {
                // Dispatch by runtime type; any other object kind is rejected with
                // IllegalArgumentException.
                if (object instanceof IWikiPage) {
                    IWikiPage page = (IWikiPage) object;
                    return WikiEnumFactory.wrapPage(enumId, page);
                } else if (object instanceof IModule) {
                    IModule module = (IModule) object;
                    return ModuleEnumFactory.wrapModule(enumId, module);
                } else if (object instanceof IRichPage) {
                    IRichPage richPage = (IRichPage) object;
                    return RichPageEnumFactory.wrapPage(enumId, richPage);
                }
                throw new IllegalArgumentException();
            }
        };
    }
    

    @NotNull
    protected static IEnumOption wrapDocWiki(@NotNull String enumId, @NotNull IDocumentWikiObject docWikiObject) {
        // Only wiki pages get a suffix from appendHome after the label; the label itself is the
        // name with space.
        String toAppend = "";
        IPObject pObject = docWikiObject.getPObject();
        if (pObject instanceof IWikiPage) {
            toAppend = appendHome(((IWikiPage) pObject).getId());
        }

        return new EnumOption(enumId, docWikiObject.getId(), docWikiObject.getNameWithSpace() + toAppend, 0, false, getExtendedProperties(
                docWikiObject.getPObject(), docWikiObject.getIconUrl(), null));
    }

    @NotNull
    protected static DocumentWikiObject convertWikiPage(@NotNull String id, @NotNull IWikiPage page) {
        return new DocumentWikiObject(page, id, page.getSpaceId(), page.getTitleOrName(), page.getTitleWithSpace(), "/cydevia/ria/images/topicIconsSmall/wiki1.png");
    }

    @NotNull
    protected static DocumentWikiObject convertModule(@NotNull String id, @NotNull IModule module) {
        // The module folder serves as the space, and the icon depends on whether the module is old
        // style.
        return new DocumentWikiObject(module, id, module.getModuleFolder(), module.getTitleOrName(), module.getTitleWithSpace(),
                module.isOldStyleModule() ?     "/cydevia/ria/images/details/module.gif" : "/cydevia/ria/images/topicIconsSmall/document.png");
    }

    @NotNull
    protected static DocumentWikiObject convertRichPage(@NotNull String id, @NotNull IRichPage page) {
        return new DocumentWikiObject(page, id, page.getSpaceId(), page.getTitleOrName(), page.getTitleWithSpace(), "/cydevia/ria/images/topicIconsSmall/richpage.png");
    }
    
    
    protected static void sort(@NotNull List<IDocumentWikiObject> objects) {
        Collections.sort(objects, new Comparator<IDocumentWikiObject>() {

            @Override
            public int compare(IDocumentWikiObject o1, IDocumentWikiObject o2) {
                // Names with space, with null read as empty, order items when neither is in the
                // _default space.
                String space1 = o1.getNameWithSpace() == null ? "" : o1.getNameWithSpace(); 
                String space2 = o2.getNameWithSpace() == null ? "" : o2.getNameWithSpace(); 
                int compareSpace = space1.compareToIgnoreCase(space2);
                // Two _default items compare by name alone, ignoring case.
                if ("_default".equals(o1.getSpace()) && "_default".equals(o2.getSpace())) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
                if ("_default".equals(o1.getSpace())) { 
                    // Only o1 is in _default: the name comparison minus the offset puts o1 first,
                    // so Home in _default sorts before any item in Design.
                    return o1.getName().compareToIgnoreCase(o2.getName()) - OVER_NON_ASCII_CODE;
                }
                if ("_default".equals(o2.getSpace())) {
                    // Mirror case: reversing the arguments and adding the offset puts o2 first.
                    return o2.getName().compareToIgnoreCase(o1.getName()) + OVER_NON_ASCII_CODE;
                }
                return compareSpace;
            }
        });
    }
    

    @NotNull
    protected static IEnumOption wrapModuleOption(@Nullable String enumId, @NotNull IContextId contextId, @NotNull String optionId,
            @NotNull IProjectService projectService, @NotNull ITrackerService trackerService) {

        // No project for the context, no module at the converted location, or an unresolvable
        // module all yield a phantom option, which makes the caller try the next kind.
        IProject project = projectService.getProjectForContextId(contextId);
        if (project != null) {
            IModule module = trackerService.getModuleManager().getModule(project, convertOptionId(optionId));

            if (module != null && !module.isUnresolvable()) {
                return ModuleEnumFactory.wrapModule(enumId, module);
            }
            return createPhantomOption(enumId, optionId);            
        }
        return createPhantomOption(enumId, optionId);
    }
    
    @NotNull
    protected static ILocation convertOptionId(String optionId) {
        // replaceFirst takes a regex, but the separator holds no special characters, so it matches
        // literally; only the first separator is replaced.
        return Location.getLocation(optionId.replaceFirst(ID_SPLITTER, "/"));
    }
    

}
