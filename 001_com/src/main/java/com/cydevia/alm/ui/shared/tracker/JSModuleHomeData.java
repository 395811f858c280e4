/*
 * Carries everything needed to open a document in one GWT-serializable object: location and
 * revision, layouts and layouters, rendered HTML, permission flags, where the document was derived
 * or branched from, and the work item ids that are read-only. Fields are public and set directly.
 * Only testStepsTypeIds starts non-null, so every other collection may arrive as null and readers
 * must check before iterating.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSField;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JSModuleHomeData implements IsSerializable, Serializable {
    
    public String errorMessage;
    public String moduleLocation;
    public String projectId;
    /**
     * Kept alongside conflictDetails. JSModuleHomeSaveData has matching loadedFromRevision and
     * previousConflictDetails fields.
     */
    public String loadedFromRevision;
    public ConflictDetails conflictDetails;
    public ArrayList<JSModulePageLayouter> layouters;
    public ArrayList<JSModuleRenderingLayout> layouts;
    public ArrayList<JSEnumOption> types;
    public ArrayList<JSAttachment> attachments;
    public boolean isOldStyleModule;
    public String layoutHelpHTML;
    public String renderedPageHTML;
    public String updated;
    /**
     * Formatted date of the last update.
     */
    public String updatedDate;
    public String updatedBy;
    /**
     * Keyed by String and kept in insertion order by LinkedHashMap.
     */
    public LinkedHashMap<String, JSWorkItem> wiTemplates;
    public boolean isOutlineNumber;
    public String outlinePrefix;
    public boolean isAutoSuspect;
    public String moduleName;
    public String moduleFolder;
    public JSUser moduleAuthor;
    public String structureLinkRoleId;
    public String derivedFromName;
    public String derivedFromProjectId;
    public String derivedFromSpace;
    public String derivedFromRevision;
    public String derivedFromHash;
    public boolean derivedFromIsUnresolvable;
    public boolean hasDerived;
    public boolean readable;
    public boolean editable;
    public boolean canDeleteWIs;
    public boolean canCreateDocument;
    public boolean canDeleteDocument;
    public boolean canComment;
    public boolean canBranchDocuments;
    /**
     * This and the next three id sets are separate; LinkedHashSet keeps insertion order and stores
     * a repeated id only once.
     */
    public LinkedHashSet<JSObjectId> wisWithReadOnlyTitleOrDescription;
    public LinkedHashSet<JSObjectId> wisWithReadOnlyTestSteps;
    public LinkedHashSet<JSObjectId> readOnlyWis;
    public LinkedHashSet<JSObjectId> readOnlyCommentableWis;
    public ArrayList<JSField> availableFields;
    public boolean hasCustomRoundTripTemplate;
    public boolean hasNonCustomRoundTripTemplate;
    public String query;
    public String branchedFrom;
    public String branchedFromProjectId;
    public String branchedFromSpace;
    /**
     *  If set, the module was branched from this revision.
     */
    public String branchedFromRevision;
    public String branchedWithQuery;
    public boolean branchedFromCanRead;
    public boolean branchedFromIsUnresolvable;
    public String branchedFromHash;
    public boolean showCurrentRevisionPossible;
    public LinkedHashMap<String, String> languageLabels;
    public String defaultLanguageLabel;
    /**
     * Declared as the Map interface, unlike the other maps here, so its iteration order depends on
     * the instance assigned.
     */
    public Map<JSObjectId, JSObjectId> createdIds;
    /**
     * The only field initialized here, so it is an empty set rather than null when nothing is
     * added.
     */
    public Set<String> testStepsTypeIds = new HashSet<>();
    /**
     * Same type as the entries of layouts, but held in its own field.
     */
    public JSModuleRenderingLayout headingLayout;
}
