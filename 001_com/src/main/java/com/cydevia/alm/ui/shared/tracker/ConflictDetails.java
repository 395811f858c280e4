package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.EasyDialog.Dialog;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

/**
 * Conflict details for dialog (module editor). Can determine whether there is a conflict and whether must use full save (if there is a structural conflict).
 */
public class ConflictDetails implements IsSerializable {

    /** The previous overriden conflict. */
    private ConflictDetails previous;

    /**
     * Types of conflicts.
     */
    public enum ConflictType {
        /** Without conflicts. */
        NONE, 
        /** There are conflicts with work items, but they can be merged. */
        WORK_ITEMS_WITHOUT_CONFLICTS, 
        /** There are unmergable conflicts with work items. */
        WORK_ITEMS,
        /** Soft structure conflict. */
        SOFT_STRUCTURE, 
        /** Structure conflict. */
        STRUCTURE,
        /** There are conflicts about attcahments. */
        ATTACHMENTS
    }
    
    /** The conflict type. */
    private ConflictType conflictType = ConflictType.NONE; 
    
    /** Revision of last saving. */
    private Integer revision;
    
    /** Whether some comment marks can't be merged (skipped) during comments and comment marks merging. */
    private boolean someCommentMarksNotMerged;
    
    /** Compare view url. */
    private String compareViewUrl;
    
    /** The conflicting work items. */
    private ArrayList<JSObjectId> conflictingWIs = new ArrayList<JSObjectId>();
    
    /** The mergable work items. */
    private ArrayList<JSObjectId> mergableWIs = new ArrayList<JSObjectId>(); 
    
    /** The attachment conflicts. */
    private ArrayList<AttachmentConflict> attachmentConflicts = new ArrayList<AttachmentConflict>();

    /**
     * Instantiates a new empty conflict details.
     */
    public ConflictDetails() {
    }

    /**
     * Instantiates a new conflict details, overriding the previous conflict details.
     *
     * @param previous the previous
     */
    public ConflictDetails(ConflictDetails previous) {
        // Only one level of history is kept: the previous instance's own link is cut, so chains
        // never grow beyond two and old instances can be collected.
        this.previous = previous;
        if (previous != null) {
            previous.previous = null;
        }
    }

    /**
     * Sets the compare changes url.
     *
     * @param url the new compare changes url
     */
    public void setCompareChangesUrl(String url) {
        this.compareViewUrl = url;
    }
    
    /**
     * Show this conflict details dialog. Does nothing if there is NO conflict.
     *
     * @param editor the DLE
     * @param resolveCallback the resolve callback (for "Save" button)
     * @param cancelCallback the cancel callback (for dialog closing)
     */
    public void showDialog(JSRichTextEditor editor, IJSCallback resolveCallback, IJSCallback cancelCallback) {
        // A dialog is shown only when some add or detect method has changed the type away from
        // NONE; recorded comment-mark skips alone never open it.
        if (conflictType == ConflictType.NONE) {
            return;
        }
        
        Dialog dialog = EasyDialog.custom()
            .title(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.title"))
            .buttonGreen(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.save"), Localization.getString("dialog.freezeUnfreeze.button.ok.tooltip"), resolveCallback, true)
            .button(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.cancel"), Localization.getString("dialog.freezeUnfreeze.button.cancel.tooltip"), null, true)
            .onClose(cancelCallback);
    
        
        // The order of these calls is the order of the content in the dialog: header, question,
        // conflict list, then compare links.
        buildHeader(dialog);
        
        buildQuestion(dialog);
        
        buildPartAboutConflicts(dialog);

        buildCompareLinks(editor, dialog);
        
        dialog.show();
    }

    /**
     * Builds header.
     *
     * @param dialog the dialog
     */
    private void buildHeader(Dialog dialog) {
        // A non-null previous means the user already saw a conflict dialog and saved again, so the
        // re-conflict header is used.
        if (previous == null) {
            dialog.html(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.headerFirstConflict"));
        } else {
            dialog.html(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.headerReConflict"));
        }
    }
    
    /**
     * Builds information about this conflict details instance.
     *
     * @param dialog the dialog
     */
    private void buildPartAboutConflicts(Dialog dialog) {
        // Each section below appends one list item only when it has data, so the list can end up
        // empty for a type such as SOFT_STRUCTURE without work items.
        StringBuilder text = new StringBuilder();
        text.append(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.thereAreConflicts"));
        text.append("<ul>");
        buildPartAboutWIConflicts(text);
        buildPartAboutMergableWIConflicts(text);
        buildPartAboutStructuralConflict(text);
        buildPartAboutAttachmentConflicts(text);
        text.append("</ul>");
        
        dialog.html(text.toString());
    }
    
    /**
     * Builds information about conflicting work items and adds it to StringBuilder.
     *
     * @param text the text (StringBuilder)
     */
    private void buildPartAboutWIConflicts(StringBuilder text) {
        if (!conflictingWIs.isEmpty()) {
            ArrayList<JSObjectId> remainingWIs;
            // Without a previous conflict the remaining list is empty, so every work item is shown
            // in bold as new.
            if (previous != null) {
                remainingWIs = previous.conflictingWIs;
            } else {
                remainingWIs = new ArrayList<JSObjectId>();
            }
            
            text.append("<li>");
            text.append(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.conflictingWIs", getWIsListHtml(conflictingWIs, remainingWIs), getConflictingHint()));
            text.append("</li>");
        }
    }

    /**
     * Builds information about mergable work items and add it to StringBuilder.
     *
     * @param text the message StringBuilder
     */
    private void buildPartAboutMergableWIConflicts(StringBuilder text) {
        if (!mergableWIs.isEmpty()) {
            ArrayList<JSObjectId> remainingWIs;
            if (previous != null) {
                remainingWIs = previous.mergableWIs;
            } else {
                remainingWIs = new ArrayList<JSObjectId>();
            }
            
            text.append("<li>");
            text.append(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.mergableWIs", getWIsListHtml(mergableWIs, remainingWIs), getMergableHint()));
            text.append("</li>");
        }
    }
    
    /**
     * Builds part about structural conflict.
     *
     * @param text the message StringBuilder
     */
    private void buildPartAboutStructuralConflict(StringBuilder text) {
        // Only the last structural call counts: structuralConflictDetected overwrites the type, so
        // WORK_ITEMS or ATTACHMENTS set earlier hides the structure item.
        if (conflictType == ConflictType.SOFT_STRUCTURE) {
            text.append("<li>");
            text.append(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.softStructureConflicts", getSoftStructureHint()));
            text.append("</li>");
        } else if (conflictType == ConflictType.STRUCTURE) {
            text.append("<li>");
            text.append(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.structureConflicts", getStructureHint()));
            text.append("</li>");
        }
    }
    
    /**
     * Builds part about attachments conflicts.
     *
     * @param text the message StringBuilder
     */
    private void buildPartAboutAttachmentConflicts(StringBuilder text) {
        if (!attachmentConflicts.isEmpty()) {
            text.append("<li>").append(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts", getAttachmentConflictsHint())).append(Localization.getString("definition.colon")).append("<br/>");
            text.append("<div class=\"cydevia-dle-ConflictDialog-Attachments\">").append("<table>").append("<tr>").append("<th>").append(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts.changesByYou")).append("</th><th>").append(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts.changesByOtherUsers")).append("</th></tr>");
            for (AttachmentConflict conflict : attachmentConflicts) {
                // The info strings are built by AttachmentConflict, which escapes the link and
                // filename itself.
                text.append("<tr><td>").append(conflict.getInfoForChangeByMe()).append("</td><td>").append(conflict.getInfoForChangeByOtherUser()).append("</td></tr>"); 
            }
            text.append("</table>");
            text.append("</div>");
            text.append("</li>");
        }
    }

    /**
     * Returns hint as HTML, in small green span with question mark.
     *
     * @param text the hint's text
     * @return the hint
     */
    private String getHint(String text) {
        // The text is placed in a title attribute without escaping; localized strings containing a
        // double quote would end the attribute early.
        return "<span title=\"" + text + "\" class=\"cydevia-EasyDialog-linkAction\">(?)</span>";
    }
    
    /**
     * Gets the structure conflict hint.
     *
     * @return the structure hint
     */
    private String getStructureHint() {
        return getHint(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.structureConflicts.hint"));
    }
    
    /**
     * Gets the soft structure conflict hint.
     *
     * @return the soft structure hint
     */
    private String getSoftStructureHint() {
        return getHint(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.softStructureConflicts.hint"));
    }
    
    /**
     * Gets the mergable pieces work items hint.
     *
     * @return the mergable pieces work items hint
     */
    private String getMergableHint() {
        return getHint(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.mergableWIs.hint"));
    }
    
    /**
     * Gets the conflicting work items hint.
     *
     * @return the conflicting work items hint
     */
    private String getConflictingHint() {
        return getHint(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.conflictingWIs.hint"));
    }
    
    /**
     * Gets the attachment conflicts hint.
     *
     * @return the attachment conflicts hint
     */
    private String getAttachmentConflictsHint() {
        return getHint(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts.hint"));
    }
     
    /**
     * Builds compare links.
     *
     * @param e the editor
     * @param dialog the dialog
     */
    private void buildCompareLinks(final JSRichTextEditor e, Dialog dialog) {
        // The localized message takes the compare URL as a parameter; it stays null unless
        // setCompareChangesUrl was called.
        dialog.html(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.compareView", compareViewUrl));
        // The link's callback does nothing; clicking it only triggers the dialog's link styling.
        dialog.linkAction(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.compareUnsavedChanges.link"), new IJSCallback() {
            @Override
            public void callBack() {
            }
        }, false);
        dialog.html(".<br>");     
    }

    /**
     * Builds the question of this dialog.
     *
     * @param dialog the dialog
     */
    private void buildQuestion(Dialog dialog) {
        dialog.html("<br>");
        // Only merge-only conflicts get the softer question; every other type uses the general
        // one.
        if (conflictType == ConflictType.WORK_ITEMS_WITHOUT_CONFLICTS) {
            dialog.html(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.changesSoft"));
        } else {
            dialog.html(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.changes"));
        }
    }
    
    /**
     * Returns HTML of a list of JSObjectIds in format: [ID1, ID2, ID2A...] where ID1, ID2 and so on are links to work items.
     * New elements (missing in remainingWIs) are shown in bold. More than three work items are shown as a single link to a table.
     *
     * @param wis the work items
     * @param remainingWIs the old work items (those not in it are shown in bold)
     * @return the html
     */
    private String getWIsListHtml(ArrayList<JSObjectId> wis, ArrayList<JSObjectId> remainingWIs) {
        StringBuilder resultBuilder = new StringBuilder();
        // Up to three items are listed one by one; four or more collapse into one link to a table,
        // e.g. five items give one link labelled with "5".
        if (wis.size() > 3) {
            resultBuilder.append("<span class=\"cydevia-EasyDialog-linkAction\"><a href=\"").append(getTableUrl(wis)).append("\" target=\"_blank\">");
            resultBuilder.append(Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.labelToWItable", "" + wis.size()));
            resultBuilder.append("</a></span>");
            return resultBuilder.toString();
        } else {
            boolean first = true;
            for (JSObjectId id : wis) {
                String label = id.getId();
                String url = createURL(id);
                if (!first) {
                    resultBuilder.append(", ");
                }
                
                resultBuilder.append("<span class=\"cydevia-EasyDialog-linkAction\"><a href=\"").append(url).append("\" target=\"_blank\">");
                // Membership uses JSObjectId equality, so bold marks items absent from the
                // previous conflict of the same kind.
                if (!remainingWIs.contains(id)) { // new JSObjectId
                    resultBuilder.append("<b>").append(label).append("</b>");
                } else {
                    resultBuilder.append(label);
                }
                resultBuilder.append("</a></span>");
                
                first = false;
            }
            return resultBuilder.toString();
        }
    }
     
    /**
     * Returns the URL to a work items view.
     *
     * @param id the JSObjectId, with at least project ID and WI ID
     * @return the url
     */
    private String createURL(JSObjectId id) {
        return ClientUiContext.getInstance().createPortalLink()
                .project(id.getProjectId())
                .workItem(id.getId())
                .toEncodedRelativeUrl();
    }
    
    /**
     * Returns the table URL, presenting all passed work items (with a query id:(PROJECT_ID/WORK_ITEM_ID ...)).
     *
     * @param wis the wis
     * @return the table url
     */
    private String getTableUrl(ArrayList<JSObjectId> wis) {
        StringBuilder query = new StringBuilder();
        query.append("id:(");
        
        boolean first = true;
        for (JSObjectId id : wis) {
            if (!first) {
                query.append(" ");
            }
            // Each item becomes PROJECT/ID separated by spaces, e.g. two items give id:(p1/WI-1
            // p2/WI-7).
            query.append(id.getProjectId()).append("/").append(id.getId());
            first = false;
        }
        query.append(")");
        
        return ClientUiContext.getInstance().createPortalLink().repository().workItems().query(query.toString()).toEncodedRelativeUrl();
    }

    /**
     * Checks if is some comment marks not merged - after merging of comments and for saving.
     *
     * @return true, if is some comment mark not merged
     */
    public boolean isSomeCommentMarksNotMerged() {
        return someCommentMarksNotMerged;
    }
    
    /**
     * Call this when some comment mark can't be merged.
     */
    public void someCommentMarksNotMerged() {
        this.someCommentMarksNotMerged = true;
    }
    
    /**
     * Checks for conflict.
     *
     * @return true, if there is any conflict
     */
    public boolean hasConflict() {
        // A conflict exists whenever any add or detect method ran, because each moves the type
        // away from NONE.
        if (conflictType != ConflictType.NONE) {
            return true;
        } 
        return false;
        
    }
    
    /**
     * Returns whether must use full save (in case of structural conflict). 
     *
     * @return true, if structural conflict with module structure occurred 
     */
    public boolean mustUseFullSave() {
        // SOFT_STRUCTURE does not force a full save; only STRUCTURE does.
        if (conflictType == ConflictType.STRUCTURE) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Call when structural conflict is detected.
     *
     * @param softStructure the soft structure
     */
    public void structuralConflictDetected(boolean softStructure) {
        // Overwrites any earlier type unconditionally, so structure outranks work-item and
        // attachment conflicts whatever the call order.
        conflictType = (softStructure ? ConflictType.SOFT_STRUCTURE : ConflictType.STRUCTURE);
    }
    
    /**
     * Call when work item serving as conflicting article is detected.
     *
     * @param jsObjectId the id
     */
    public void addWIwithConflict(JSObjectId jsObjectId) {
        // Raises NONE or merge-only to WORK_ITEMS but leaves structure and attachment types in
        // place.
        if (conflictType == ConflictType.NONE || conflictType == ConflictType.WORK_ITEMS_WITHOUT_CONFLICTS) {
            conflictType = ConflictType.WORK_ITEMS;
        }
       
        conflictingWIs.add(jsObjectId);
    }

    /**
     * Call when mergable conflict with work item is detected.
     *
     * @param jsObjectId the work item
     */
    public void addWIwithMergableConflict(JSObjectId jsObjectId) {
        // Only NONE is raised; a stronger type already set is kept.
        if (conflictType == ConflictType.NONE) {
            conflictType = ConflictType.WORK_ITEMS_WITHOUT_CONFLICTS;
        }
        
        mergableWIs.add(jsObjectId);
    }

    /**
     * Adds the attachment with conflict - the filename, link for the attachment updated by the user (null if the attachment is deleted) and then for the attachment updated by other user.
     *
     * @param filename filename
     * @param attachmentLinkChangedByUser the attachment changed by user
     * @param attachmentLinkChangedByOtherUser the attachment changed by other user
     */
    public void addAttachmentWithConflict(String filename, String attachmentLinkChangedByUser, String attachmentLinkChangedByOtherUser) {
        // Attachments raise the type from nothing or merge-only conflicts; the attachment list is
        // shown for any type.
        if (conflictType == ConflictType.NONE || conflictType == ConflictType.WORK_ITEMS_WITHOUT_CONFLICTS) {
            conflictType = ConflictType.ATTACHMENTS;
        }
        
        attachmentConflicts.add(new AttachmentConflict(filename, attachmentLinkChangedByUser, attachmentLinkChangedByOtherUser));
    }

    /**
     * Checks if document is updated after review - after last save, from this check.
     *
     * @return true, if is updated after review
     */
    public boolean updatedAfterReview() {
        // With no previous check or no parsable revision on either side, the document counts as updated.
        if (previous == null || previous.revision == null || revision == null) {
            return true;
        }
        // Both revisions are set here, so they can be compared directly.
        if (revision > previous.revision) {
            return true;
        }
        return false;
    }
    
    /**
     * Sets the revision of document.
     *
     * @param currentRevision the current revision
     */
    public void setRevision(String currentRevision) {
        try {
            // A non-numeric revision string is stored as null rather than rejected.
            revision = Integer.parseInt(currentRevision);
        } catch (NumberFormatException e) {
            revision = null;
        }
    }
    
    /**
     * Domain class - filename for an attachment with conflict, as well as link to the changed attachment (changed by current user or other user).
     */
    public static class AttachmentConflict implements IsSerializable {
        
        /** The filename. */
        private String filename;
        
        /** The attachment url changed by me. */
        private String changeByMe;
        
        /** The attachment url changed by other user. */
        private String changeByOtherUser;

        /**
         * Instantiates a new attachment conflict, from filename and two URLs for the same attachment - when changed by you and when changed by others; a null URL means the attachment is deleted, but not both may be null.
         *
         * @param filename            the filename
         * @param changeByMe the link to the attachment (or null)
         * @param changeByOtherUser the link to the attachment (or null)
         */
        public AttachmentConflict(String filename, String changeByMe, String changeByOtherUser) {
            this.filename = filename;
            this.changeByMe = changeByMe;
            this.changeByOtherUser = changeByOtherUser;            
            // Fields are assigned before the check, but the exception still prevents the object
            // from being used; one null link means deleted on that side.
            if (changeByMe == null && changeByOtherUser == null) {
                throw new IllegalStateException("Both of the attachment links cannot be null.");
            }
        }
        
        /**
         * Needed for GWT serialization; leaves both links null, which getInfo shows as deleted.
         */
        public AttachmentConflict() {
        }
        
        /**
         * Gets the info for change by me (hyperlink with filename or "deleted" label).
         *
         * @return the info for change by me
         */
        public String getInfoForChangeByMe() {
            return getInfo(changeByMe);
        }
       
        /**
         * Gets the info for change by other user (hyperlink with filename or "deleted" label).
         *
         * @return the info for change by other user
         */
        public String getInfoForChangeByOtherUser() {
            return getInfo(changeByOtherUser);
        }
        
        /**
         * Gets the info - hyperlink with filename or "deleted" label, when attachment link is null.
         *
         * @param attLink the att link
         * @return the info
         */
        private String getInfo(String attLink) {
            if (attLink == null) {
                return Localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts.deleted");
            }
            
            return "<span class=\"cydevia-EasyDialog-linkAction\"><a href=\"" + SafeHtmlUtils.htmlEscape(attLink) + "\" target=\"_blank\">" + SafeHtmlUtils.htmlEscape(filename == null ? "" : filename) + "</a></span>";
        }
    } 
    
}
