/*
 * Read-only access to the metadata of one export source, such as its name, space, project, dates,
 * author, revision and custom fields. Every getter may return null except getCustomFields, which
 * never returns null.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IExportData {
    @Nullable
    String getName();

    @Nullable
    String getTitleOrName();

    @Nullable
    String getSpace();

    @Nullable
    IProject getProject();
    
    @Nullable
    IContextId getContextId();

    @Nullable
    Date getCreated();

    @Nullable
    Date getUpdated();

    @Nullable
    String getUpdatedBy();

    @Nullable
    String getAuthor();

    @Nullable
    String getRevision();

    @NotNull
    List<String> getCustomFields();

    /**
     * The id is expected to be one of those returned by getCustomFields. A null result may mean
     * either that no value is set or that the id is unknown.
     */
    @Nullable
    Object getCustomFieldValue(String customFieldId);

    @Nullable
    ILocation getConfigurationLocation();

    @Nullable
    String getSpaceTitleOrName();
}
