/*
 * Applies the field values read back from a Word document to an existing work item during a round
 * trip. updateWorkItem runs the base field update only when neither commentsOnly nor isWIReadOnly
 * is set. It then merges new comments into the description through TextUpdater when the full
 * update was skipped or the description cannot be edited. Rich-text fields go through the
 * overridden updateField: it rewrites image sources, runs the client and server change checks, and
 * builds a merged HTML document before writing it back. The setters must be called before any
 * update, because module is dereferenced in updateWorkItem.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.alm.tracker.internal.roundtrip.BasicWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.ConflictRoundTripException;
import com.cydevia.alm.tracker.internal.roundtrip.IWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.ModuleAttachmentCreator;
import com.cydevia.alm.tracker.internal.roundtrip.TextUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.excel.UniqueWorkItemId;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.RichText;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WordWorkItemUpdater extends BasicWorkItemUpdater {

    /**
     * When true, the base field update is skipped and only new comments from the document are
     * merged into the description.
     */
    private boolean commentsOnly;

    /**
     * Skips the base field update like commentsOnly, and also stops comment marks from being
     * written into the description.
     */
    private boolean isWIReadOnly;

    private IModule module;

    private ModuleAttachmentCreator attCreator;

    /**
     * Loaded on the first hasLayoutWithDescription call and reused after that; keys combine work
     * item id and project id.
     */
    private Map<UniqueWorkItemId, String> layouters;

    public void setCommentsOnly(boolean commentsOnly) {
        this.commentsOnly = commentsOnly;
    }

    public void setAttachmentCreator(ModuleAttachmentCreator attCreator) {
        this.attCreator = attCreator;
    }

    public void setModule(IModule module) {
        this.module = module;
    }

    public void setWIReadOnly(boolean isWIReadOnly) {
        this.isWIReadOnly = isWIReadOnly;
    }

    @Override
    protected void updateWorkItem(final IWorkItemUpdater.IWorkItemData workItemData, final BasicWorkItemUpdater.UpdateInfo updateInfo) throws ConflictRoundTripException {

        if (!commentsOnly && !isWIReadOnly) {
            super.updateWorkItem(workItemData, updateInfo);
        }

        final IWorkItem currentWorkItem = updateInfo.getWorkItem();
        final IWorkItem oldWorkItem = updateInfo.getOldWorkItem();

        // Comments still reach the description when the full update was skipped, or when
        // isEditableField rejects the description for this item.
        if (commentsOnly || isWIReadOnly || !isEditableField("description", oldWorkItem, workItemData)) {
            updateCommentsOnly(workItemData, currentWorkItem, updateInfo);
        }

        // Auto-suspect is applied only when the round trip updates an existing item, and only if
        // the module enables it.
        if (module.isAutoSuspect() && updateInfo.isUpdate()) {
            currentWorkItem.doAutoSuspect();
        }
    }

    private void updateCommentsOnly(IWorkItemUpdater.IWorkItemData workItemData, IWorkItem currentWorkItem, BasicWorkItemUpdater.UpdateInfo updateInfo) {

        // The cast requires the data to come from the Word reader, since only WordWorkItemData
        // carries comment data.
        final Map<String, CommentData> commentDataMap = ((WordWorkItemData) workItemData).getCommentDataMap();

        if (commentDataMap != null && !commentDataMap.isEmpty()) {

            RichText newRichText = (RichText) workItemData.getValue("description");
            RichText currentRichText = new RichText(currentWorkItem.getDescription(), null);

            final TextUpdater textUpdater = new TextUpdater(newRichText, currentRichText, commentDataMap, null, module, currentWorkItem, attCreator);
            // Marks go in only for an editable item whose layouter renders a description. For
            // example, layouter "paragraph" on a writable item inserts marks, but a missing
            // layouter suppresses them.
            boolean doNotInsertMarks = isWIReadOnly || !hasLayoutWithDescription(workItemData);
            final Text text = textUpdater.createNewComments(doNotInsertMarks);

            // A non-null result means new comments were found. With marks suppressed, the
            // description stays unchanged but is still reported as updated.
            boolean commentAdded = text != null;
            if (commentAdded) {
                if (!doNotInsertMarks) {
                    currentWorkItem.setDescription(text);
                }
                updateInfo.addUpdatedField("description");
            }
        }

    }

    /**
     * Layouter names whose rendering includes the work item description.
     */
    private Collection<String> layoutersWithDescription = Arrays.asList("paragraph", "section", "titleDescTestSteps");

    private boolean hasLayoutWithDescription(IWorkItemUpdater.IWorkItemData workItemData) {
        if (layouters == null) {
            layouters = ModuleUtils.getWorkItemLayouters(module);
        }
        // An item with no layouter entry yields null, which is not in the list, so the result is
        // false.
        String layouter = layouters.get(UniqueWorkItemId.fromIds(workItemData.getId(), workItemData.getProjectId()));
        return layoutersWithDescription.contains(layouter);
    }

    @Override
    protected void updateField(Object oldValue, Object currentValue, Object newValue, String fieldId, IWorkItemUpdater.IWorkItemData workItemData, BasicWorkItemUpdater.UpdateInfo updateInfo)
            throws ConflictRoundTripException {

        if (!(newValue instanceof RichText)) {
            super.updateField(oldValue, currentValue, newValue, fieldId, workItemData, updateInfo);
            return;
        }

        RichText newValueRichText = (RichText) newValue;
        Map<String, String> imageUrlsMap = new HashMap<String, String>();

        // Image sources are rewritten before the change checks, so comparisons see "workitemimg:"
        // names instead of document-specific sources.
        newValue = convertDocumentImageAttachmentIds(newValueRichText, imageUrlsMap);

        boolean changedOnClient = changedOnClient(oldValue, currentValue, newValue, fieldId);
        if (!changedOnClient) {
            return;
        }

        // A client change that already matches the server value needs no write.
        if (equalValues(newValue, currentValue, fieldId)) {
            return;
        }

        boolean changedOnServer = changedOnServer(oldValue, currentValue, newValue, fieldId);

        // The conflict is recorded even when overwriting is allowed, so callers can report it.
        if (changedOnServer) {
            updateInfo.addConflictedField(fieldId);
        }

        if (changedOnServer && !overwriteConflicts) {
            throw new ConflictRoundTripException(updateInfo.getWorkItem(), updateInfo.getOldWorkItem(), fieldId, newValue);
        }

        Text currentValueNotNull;
        // A missing server value is treated as empty HTML so that TextUpdater always has a text to
        // merge into.
        if (currentValue != null) {
            currentValueNotNull = (Text) currentValue;
        } else {
            currentValueNotNull = Text.html("");
        }

        RichText currentRichText = new RichText(currentValueNotNull, null);

        final IModule module = updateInfo.getWorkItem().getModule();

        final Map<String, CommentData> commentDataMap = ((WordWorkItemData) workItemData).getCommentDataMap();
        TextUpdater textUpdater = new TextUpdater(newValueRichText, currentRichText, commentDataMap, null, module, updateInfo.getWorkItem(), attCreator);

        Document doc = textUpdater.createNewTextDocument();
        // A null document means the merge produced nothing to write, so the field is neither
        // updated nor skipped.
        if (doc == null)
            return;

        ModulePageTool.ensureImageAlignmentForWorkItem(doc);

        newValue = HTMLHelper.writeNodeToText(doc);

        // Without modify permission the field is reported as skipped instead of raising an error.
        if (updateInfo.getWorkItem().can().modifyKey(fieldId)) {
            updateInfo.getWorkItem().setValue(fieldId, newValue);
            updateInfo.addUpdatedField(fieldId);
        } else {
            updateInfo.addSkippedField(fieldId);
        }
    }

    /**
     * Parses the rich text as HTML and gives each img whose src the image provider resolves a
     * "workitemimg:<name>" source, recording name to original src in imageUrlsMap. An image
     * resolving to "a.png" ends up with src "workitemimg:a.png". When nothing matched, the
     * original text is returned; otherwise only the body content is reserialized.
     */
    private Text convertDocumentImageAttachmentIds(RichText richText, Map<String, String> imageUrlsMap) {

        boolean modified = false;

        RichText.IImageProvider imgProvider = richText.getImageProvider();

        String htmlText = richText.getText().convertToHTML().getContent();
        Document doc = HTMLHelper.parseHTMLAsDOM(htmlText);

        List<Node> imgEls = DOMHelper.getNodes(doc.getElementsByTagName("img"));

        for (Node imgNode : imgEls) {
            Element imgEl = (Element) imgNode;

            String src = imgEl.getAttribute("src");
            String imageName = imgProvider.getImageName(src);

            if (imageName != null) {
                imageUrlsMap.put(imageName, src);
                imgEl.setAttribute("src", "workitemimg:" + imageName);

                modified = true;
            }
        }

        if (!modified) {
            return richText.getText();
        }

        try {
            htmlText = HTMLHelper.convertToHTMLString(doc);
            htmlText = HTMLHelper.getHTMLBodyContent(htmlText);
        } catch (Exception e) {
            // Serialization errors are rethrown unchecked because the override cannot declare
            // them.
            throw new RuntimeException(e);
        }

        return Text.html(htmlText);
    }
}
