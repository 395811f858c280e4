/*
 * Produces one index value for each object that references a module: the lower-cased title or name
 * of the module's folder followed by "/", then the lower-cased module title or id. The folder is
 * looked up through the tracker's folder manager in the project named by the object's context, and
 * the folder named "_default" contributes the fixed "____/" instead of its title.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;

import org.jetbrains.annotations.NotNull;

public class DocumentSpaceTitleIndexFunction implements IIndexingFunction {

    @NotNull
    private IObjectAccessor accessor;

    @NotNull
    private ITrackerService trackerService;

    @NotNull
    private IObjectResolver objectResolver;

    public DocumentSpaceTitleIndexFunction(@NotNull IObjectAccessor accessor,
            @NotNull ITrackerService trackerService,
            @NotNull IObjectResolver objectResolver) {
        this.accessor = accessor;
        this.trackerService = trackerService;
        this.objectResolver = objectResolver;
    }

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject dao,
            @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        SubterraURI moduleUri = (SubterraURI) dao.getValue("module");
        // An object without a module reference gets no index term at all, rather than an empty
        // string.
        if (moduleUri == null) {
            return new String[0];
        }
        StringBuilder result = new StringBuilder();
        Object space = DataObjectIndexUtils.getFirstFeatureValueAsObject("module.moduleFolder",
                dao, accessor);

        // Without a moduleFolder value the prefix is left out; for example, a folder titled Reqs
        // and a module titled Specs yield reqs/specs, and the module alone yields specs.
        if (space != null) {
            IObjectId objectId = objectResolver.getObjectIdForSubterraURI(dao.getId());
            // The project comes from the indexed object's own context name, not from the module.
            String projectId = objectId.getContextId().getContextName();
            IFolder folder = trackerService.getFolderManager().getFolder(projectId, (String)space);
            if (!"_default".equals(folder.getName())) {
                result.append(DataObjectIndexUtils.transformToLowerCaseValue(
                        folder.getTitleOrName())).append("/");
            } else {
                result.append("____/");
            }
        }

        Object title = DataObjectIndexUtils.getTitleOrId("module.title", dao,
                accessor);
        // A null title leaves only the folder prefix, which may itself be empty.
        if (title != null) {
            result.append(DataObjectIndexUtils.transformToLowerCaseValue(title));
        }
        return new String[] { result.toString() };
    }

}
