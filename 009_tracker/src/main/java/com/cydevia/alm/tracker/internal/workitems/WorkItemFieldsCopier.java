/*
 * Copies field values from a source work item onto a destination work item, on top of the generic
 * field copier. Fields needing special handling are excluded from the generic copy, and customCopy
 * then handles each requested key itself. It checks modify permissions, copies attachments,
 * rewrites description references, and copies comments, work records and links. Attachments copied
 * for the attachments key and for the description share one source-to-destination id map, so an
 * attachment is copied once and descriptions point at its copy. Categories and time point are
 * remapped to the destination project's own objects.
 */
package com.cydevia.alm.tracker.internal.workitems;

import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.WorkItemTemplateContext;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.internal.model.Attachment;
import com.cydevia.alm.tracker.internal.model.IAttachmentId;
import com.cydevia.alm.tracker.internal.model.IInternalAttachmentBase;
import com.cydevia.alm.tracker.internal.model.ModuleAttachment;
import com.cydevia.alm.tracker.internal.model.WorkItem;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.FieldCopier;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.spi.security.GenericPermissionFactory;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.index.ModuleReuseDeleteContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WorkItemFieldsCopier extends FieldCopier<IWorkItem> implements IWorkItemFieldCopier {

    private static final Logger logger = Logger.getLogger(WorkItemFieldsCopier.class);

    public WorkItemFieldsCopier(@NotNull WorkItem source) {
        super(source);
    }

    @NotNull
    private IWorkItem getSource() {
        return source;
    }

    /**
     * id, project and module are excluded; attachments, comments, workRecords and linkedWorkItems
     * are instead copied by customCopy when they appear in its keys.
     */
    @Override
    protected void modifyExcludeKeysForCopy(@NotNull Set<String> excludeKeys) {
        excludeKeys.addAll(IWorkItem.DIFF_IGNORED_FIELDS);
        excludeKeys.add("id");
        excludeKeys.add("project");
        excludeKeys.add("module");
        excludeKeys.add("attachments");
        excludeKeys.add("comments");
        excludeKeys.add("workRecords");
        excludeKeys.add("linkedWorkItems");
    }

    @Override
    protected void customCopy(@NotNull Set<String> keys) {

        // The destination is persisted before child objects such as attachments or comments are
        // created on it; in module reuse delete or template context it is not saved here.
        if (!ModuleReuseDeleteContext.isIn() && !WorkItemTemplateContext.isIn()) {
            dest.save();
        }

        // All keys are checked before any attachment, comment or work record is created, so a
        // denied key throws before those are added.
        for (String key : keys) {
            checkCanCopyTo(key, dest);
        }

        // Maps each source attachment id to the id of its copy; filled by the attachments pass and
        // reused by the description pass, which skips ids already present.
        Map<IAttachmentId, IAttachmentId> idAttMap = new HashMap<>();

        if (keys.contains("attachments")) {
            List<IInternalAttachmentBase> attachments = asList(getSource().getAttachments());
            copyAttachments(dest, attachments, idAttMap, false);
        }

        // Runs before the description step, so the description read below may already have been
        // rewritten by the rich text copy command.
        copyRichTexts(keys);

        if (keys.contains("description")) {
            Text description = dest.getDescription();
            Text newDescription = description;
            // In template context the description is set unchanged and its embedded attachments
            // are not copied.
            if (description != null && !WorkItemTemplateContext.isIn()) { // do not copy attachments for work item template fields copying
                IPObjectList attachmentsContainedByDescription = getSource().getAllAttachmentsContainedByDescription();
                List<IInternalAttachmentBase> attachments = asList(attachmentsContainedByDescription);

                // With checkEqual true, a destination attachment with the same file name and
                // identical bytes is reused rather than overwritten.
                copyAttachments(dest, attachments, idAttMap, true);
                newDescription = WorkItemUtils.updateAttachmentReferences(description, idAttMap);
                // Only the content comes from the rewritten text; type and lossy flag are taken
                // from the description that was read.
                newDescription = new Text(description.getType(), newDescription.getContent(), description.isContentLossy());
            }
            dest.setValue("description", newDescription);
        }

        if (keys.contains("comments")) {
            IPObjectList<IComment> rootComments = getSource().getRootComments();
            // Root comments are skipped when unresolvable, tagged "secure", or titled with the
            // secure approval text. That text is the system property or the localized default with
            // "$user" removed, so "Approved by $user" matches any title containing "Approved by ".
            for (IComment sourceComment : rootComments) {
                if (sourceComment.isUnresolvable()) {
                    continue;
                }
                if (!dest.isPersisted() && !WorkItemTemplateContext.isIn()) {
                    dest.save();
                }
                if ((sourceComment.getTags() != null) && sourceComment.getTags().containsOption("secure")) {
                    continue;
                }
                String title = sourceComment.getTitle();
                if (title != null) {
                    String secureApprovalsComment = System.getProperty("secure.approvals.comment",
                            Localization.getString("dialog.secure.comment"));
                    if (secureApprovalsComment != null) {
                        secureApprovalsComment = secureApprovalsComment.replace("$user", "");
                        if (title.contains(secureApprovalsComment)) {
                            continue;
                        }
                    }
                }
                IComment destComment = dest.createComment(null);
                sourceComment.copyTo(destComment, null, null, false, null, null);
                destComment.save();
            }
        }

        if (keys.contains("workRecords")) {
            IPObjectList<IPObject> workRecords = getSource().getWorkRecords();
            // Each work record becomes a new record on the destination and is saved at once.
            for (IPObject sourceWorkRecord : workRecords) {
                if (!dest.isPersisted() && !WorkItemTemplateContext.isIn()) {
                    dest.save();
                }
                IWorkRecord destWorkRecord = dest.createWorkRecord(null, null, null);
                sourceWorkRecord.copyTo(destWorkRecord, null, null, false, null, null);
                destWorkRecord.save();
            }
        }

        ITrackerProject destProject = dest.getProject();
        // Categories and time points belong to a project, so when the projects differ each is
        // swapped for the destination project's object with the same id.
        if (!(getSource().getProject() == null) && !getSource().getProject().equals(destProject)) {
            if (keys.contains("categories")) {
                IPObjectList categories = dest.getCategories();
                // Walks the destination's already copied category list and replaces each entry in
                // place with whatever the destination project returns for that id.
                ListIterator<ICategory> iterator = categories.listIterator();
                while (iterator.hasNext()) {
                    ICategory sourceCategory = iterator.next();
                    ICategory destCategory = destProject.getCategory(sourceCategory.getId());
                    iterator.set(destCategory);
                }
            }
            if (keys.contains("timePoint")) {
                ITimePoint sourceTimePoint = getSource().getTimePoint();
                if (sourceTimePoint != null) {
                    ITimePoint destTimePoint = destProject.getTimePoint(sourceTimePoint.getId());
                    dest.setTimePoint(destTimePoint);
                }
            }
        }

        if (keys.contains("linkedWorkItems")) {
        	// Links are copied last, after the destination has been saved and its other fields
        	// set.
        	new LinkedWorkItemsCopyCommand(getSource(), dest).execute();
        }
    }

    /**
     * Only keys whose field type is non-null and identical on both sides are handled. Rich text
     * values in the destination are passed through the copy command and written back. For test
     * steps, every value text of every step of the destination's test case is replaced in place.
     */
    private void copyRichTexts(@NotNull Set<String> keys) {
        RichTextCopyCommand copyCommand = new RichTextCopyCommand(getSource(), dest);
        for (String key : keys) {
            IType fieldType = getSource().getFieldType(key);
            if (fieldType == null || !fieldType.equals(dest.getFieldType(key))) {
                continue;
            }
            if (isRichTextField(fieldType, key)) {
                dest.setValue(key, copyCommand.execute((Text)dest.getValue(key)));
            } else if (TypeHelper.isTestSteps(fieldType)) {
                ITestSteps sourceSteps = dest.getTestCase().getTestSteps();
                if (sourceSteps != null) {
                    sourceSteps.getSteps().forEach(step -> {
                        List<Text> texts = step.getValues();
                        for (int i = 0; i < texts.size(); i++) {
                            texts.set(i, copyCommand.execute(texts.get(i)));
                        }
                    });
                }
            }
        }
    }

    /**
     * Throws a PermissionDeniedException for the current user with a localized message naming the
     * key. Keys whose source value is null or an empty collection pass without a check.
     */
    private void checkCanCopyTo(@NotNull String key, @NotNull IPObject dest) {
        if (!isEmpty(key) && !dest.can().modifyKey(key)) {
            throw new PermissionDeniedException(getSource().getDataSvc().getSecurityService().getCurrentUser(),
                    new GenericPermissionFactory().constructPermission(
                            Localization.getString("administration.workItems.permissionPerFieldMessage",
                                    new String[] { key })),
                    dest.getContextId());
        }
    }

    /**
     * An empty string is not a collection, so a value of "" counts as non-empty and is
     * permission-checked.
     */
    private boolean isEmpty(@NotNull String key) {
        Object value = source.getValue(key);
        return  value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }

    /**
     * The cast to T is erased at runtime, so a wrong element type only fails later where the
     * element is used as T.
     */
    private static <T> List<T> asList(IPObjectList objects) {
        List<T> result = new ArrayList<>();
        //noinspection unchecked
        for (Object obj : objects) {
            result.add((T) obj);
        }
        return result;
    }

    /**
     * For each source attachment not yet mapped, looks up a destination attachment by file name
     * and creates one if none exists. Module attachments are copied with
     * ModuleAttachment.copyToWIAttachment, others with copyTo. The destination is saved first when
     * it is not persisted.
     */
    private static void copyAttachments(IPObject dest, List<IInternalAttachmentBase> attachments,
            Map<IAttachmentId, IAttachmentId> idAttMap, boolean checkEqual) {
        IWorkItem destWI = (IWorkItem) dest;
        for (IInternalAttachmentBase sourceAttachment : attachments) {
            if (idAttMap.containsKey(sourceAttachment.getAttachmentId())) {
                continue;
            }
            if (!destWI.isPersisted() && !WorkItemTemplateContext.isIn()) {
                destWI.save();
            }
            Attachment destAttachment = (Attachment) destWI.getAttachmentByFileName(sourceAttachment.getFileName());
            boolean copy = true;
            if (checkEqual && destAttachment != null) {
                try {
                    // Both attachments are read fully into memory; if reading fails, copy stays
                    // true and the destination attachment is overwritten.
                    byte[] srcBytes = StreamUtils.suckStream(sourceAttachment.getDataStream(), true);
                    byte[] destBytes = StreamUtils.suckStream(destAttachment.getDataStream(), true);
                    copy = !Arrays.equals(srcBytes, destBytes);
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (copy) {
                if (destAttachment == null) {
                    destAttachment = (Attachment) destWI.createAttachment(sourceAttachment.getFileName(), null, null);
                }
                if (sourceAttachment instanceof IModuleAttachment) {
                    ModuleAttachment.copyToWIAttachment((IModuleAttachment) sourceAttachment, destAttachment);
                } else {
                    sourceAttachment.copyTo(destAttachment, null, null, false, null, null);
                }
                destAttachment.save();
            }
            // The mapping is recorded whether or not bytes were copied, so references also resolve
            // to a reused identical attachment.
            idAttMap.put(sourceAttachment.getAttachmentId(), ObjectUtils.notNull(destAttachment).getAttachmentId());
        }
    }

    private boolean isRichTextField(@NotNull IType fieldType, @NotNull String fieldId) {
        // Keys not defined on the prototype are treated as custom fields and use the custom-field
        // rich text test.
        boolean customField = !getSource().getPrototype().isKeyDefined(fieldId);
        return customField ? TypeHelper.isRichTextCustomField(fieldType) : TypeHelper.isRichText(fieldType);
    }
}
