/*
 * Indexing function that turns a revision string stored on a data object into that revision's date
 * as text for the index. It reads the value of the feature name, or of the field name when no
 * feature name is configured. It then asks the repository service for the metadata of the root
 * path "/" of repository "default" at that revision, and formats the date with the date-only or
 * the date-time format chosen through setDateOnly. A null value or missing metadata gives an empty
 * array, so nothing is indexed for that object. setRepositoryService must be called before
 * indexing, because getRevisionDate uses the service without a null check.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.ext.DefaultStringValuesConvertor;

import java.text.DateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class RevisionDateIndexFunction implements IIndexingFunction {
    private IRepositoryService repoService;
    private boolean dateOnly;

    public void setDateOnly(boolean dateOnly) {
        this.dateOnly = dateOnly;
    }

    public void setRepositoryService(IRepositoryService repoService) {
        this.repoService = repoService;
    }

    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // The feature name, when set, overrides the field name as the key that is read.
        String featureName = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        String revision = (String) object.getValue(featureName);
        if (revision != null) {
            Date date = getRevisionDate(revision);
            if (date != null) {
                return new String[]{getDateFormat().format(date)};
            }
        }
        return new String[0];
    }

    private Date getRevisionDate(String revision) {
        // Uses the repository root, so the date belongs to the revision as a whole and not to one
        // path.
        ILocation rootLoc = Location.getLocationWithRepositoryAndRevision("default", "/", revision);
        IRepositoryReadOnlyConnection connection = repoService.getReadOnlyConnection(rootLoc);
        IRevisionMetaData metaData = connection.getRevisionMetaData(rootLoc, false);
        return metaData != null ? metaData.getDate() : null;
    }

    private DateFormat getDateFormat() {
        return dateOnly ? DefaultStringValuesConvertor.DATE_ONLY_FORMAT : DefaultStringValuesConvertor.DATE_TIME_FORMAT;
    }
}
