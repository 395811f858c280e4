/*
 * Read-only view of a round-tripped document: the module revision and URI it came from, the
 * read-only and locking settings, its content as rich text, and the work item and heading data
 * found changed in it.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.internal.model.ModuleReferenceCache;
import com.cydevia.alm.tracker.internal.roundtrip.wml.WordWorkItemData;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.internal.FieldReadOnlySettings;
import com.cydevia.ooxml.internal.WorkItemReadOnlySettings;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.subterra.base.SubterraURI;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface IRoundtripDocument {

    String getModuleRevision();

    /**
     * May be null, so callers must handle a document that is not tied to a module.
     */
    @Nullable
    SubterraURI getModuleUri();

    FieldReadOnlySettings getReadOnlySettings();

    WorkItemReadOnlySettings getWorkItemSettings();

    boolean isDocumentLocked();

    RichText getHTMLDocument();

    ModuleReferenceCache<WordWorkItemData> getChangedWorkItemData();

    Map<WorkItemId, WordWorkItemData> getChangedHeadingData();
}
