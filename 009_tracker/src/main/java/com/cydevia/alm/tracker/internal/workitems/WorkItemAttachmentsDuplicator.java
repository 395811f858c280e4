/*
 * Copies attachments from a source work item to a target and reports which source attachment id
 * became which new id. The chained option methods only set fields. These are read when asStringMap
 * or asAttachmentIdMap is called on the result of copyAttachments. Each of those calls runs the
 * whole copy again, so calling both creates the copies twice. Work item attachments are copied
 * first, then the module attachments, and both report their id pairs through the same put
 * callback.
 */
package com.cydevia.alm.tracker.internal.workitems;

import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.internal.model.IAttachmentId;
import com.cydevia.alm.tracker.internal.model.IInternalAttachmentBase;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemAttachmentsDuplicator {
    @NotNull
    private final IWorkItem source;
    @NotNull
    private final IWorkItem target;
    /**
     * Read once from the source at construction; when it is null, no module attachments are
     * copied.
     */
    private final IModule module;
    private boolean withModuleAttachmentsFromDescription = true;
    /**
     * Null means no restriction. A non-null set limits both work item attachments and module
     * attachments to these ids.
     */
    @Nullable
    private Set<IAttachmentId> attachmentIds;
    @Nullable
    private Set<IAttachmentId> removedAttachmentIds;

    public WorkItemAttachmentsDuplicator(@NotNull IWorkItem source, @NotNull IWorkItem target) {
        this.source = source;
        this.target = target;
        module = source.getModule();
    }

    @NotNull
    public WorkItemAttachmentsDuplicator withModuleAttachmentsFromDescription(boolean value) {
        withModuleAttachmentsFromDescription = value;
        return this;
    }

    @NotNull
    public WorkItemAttachmentsDuplicator specificAttachmentsOnly(@NotNull Set<IAttachmentId> attachmentIds) {
        this.attachmentIds = attachmentIds;
        return this;
    }

    @NotNull
    public WorkItemAttachmentsDuplicator removedAttachments(@NotNull Set<IAttachmentId> removedAttachmentIds) {
        this.removedAttachmentIds = removedAttachmentIds;
        return this;
    }

    @NotNull
    public OutputSelector copyAttachments() {
        return new OutputSelectorImpl();
    }

    private void copyAttachmentsImpl(@NotNull Consumer<Map.Entry<IAttachmentId, IAttachmentId>> putAction) {
        for (IInternalAttachmentBase sourceAttachment : (IPObjectList<IInternalAttachmentBase>) source.getAttachments()) {
            // && binds tighter than ||. An attachment is skipped if it is in the removed set, or
            // if a restriction set exists and does not contain it. For example, with removed {a}
            // and no restriction, a is skipped and b is copied.
            if (removedAttachmentIds != null && removedAttachmentIds.contains(sourceAttachment.getAttachmentId()) ||
                    attachmentIds != null && !attachmentIds.contains(sourceAttachment.getAttachmentId())) {
                continue;
            }
            // The target is saved only when at least one attachment is about to be copied and it
            // is not yet persisted.
            if(!target.isPersisted()){
                target.save();
            }
            IInternalAttachmentBase destAttachment = (IInternalAttachmentBase)target.createAttachment("", null, null);
            sourceAttachment.copyTo(destAttachment, null, null, false, null, null);
            destAttachment.save();
            // Each copy reports its source id paired with the new attachment's id, which the
            // caller's map records.
            putAction.accept(new AbstractMap.SimpleEntry<>(sourceAttachment.getAttachmentId(), destAttachment.getAttachmentId()));
        }

        if (withModuleAttachmentsFromDescription) {
            copyModuleAttachments(putAction);
        }
    }

    private void copyModuleAttachments(@NotNull Consumer<Map.Entry<IAttachmentId, IAttachmentId>> putAction) {
        if (module == null) {
            return;
        }

        final List<IModuleAttachment> attachments = module.getAttachments();

        // With a restriction set, module attachments are picked purely by id. Otherwise only those
        // referenced as images in the description or in any test step value are duplicated.
        if (attachmentIds != null) {
            copySpecificModuleAttachments(attachmentIds, attachments, putAction);
        } else {

            Optional<Text> description = Optional.ofNullable(source.getDescription());
            description.ifPresent(text -> copyModuleAttachmentsContainedIn(text, attachments, putAction));

            Optional<ITestSteps> optionalTestSteps = Optional.ofNullable(source.getTestCase().getTestSteps());
            optionalTestSteps.ifPresent(testSteps -> testSteps.getSteps().forEach(step -> copyAttachmentsFromTestStep(step, attachments, putAction)));
        }
    }

    private void copyAttachmentsFromTestStep(@NotNull ITestStep step, @NotNull List<IModuleAttachment> attachments, @NotNull Consumer<Map.Entry<IAttachmentId, IAttachmentId>> putAction) {
        step.getValues().forEach(text -> copyModuleAttachmentsContainedIn(text, attachments, putAction));
    }

    private void copyModuleAttachmentsContainedIn(@NotNull Text text, @NotNull List<IModuleAttachment> attachments, @NotNull Consumer<Map.Entry<IAttachmentId, IAttachmentId>> putAction){
        // Maps each attachment id found in image references in this HTML to its reference. The
        // function runs once per text, so a module attachment referenced in both the description
        // and a step is duplicated once per text. The later copy's entry then replaces the earlier
        // one in the result map.
        final Map<IAttachmentId, ImageReference> imageReferences = WorkItemUtils.getImageReferencesWithAttachmentIds(text.getContent());

        for (IModuleAttachment attachment : attachments) {
            ImageReference reference = imageReferences.get(((IInternalAttachmentBase) attachment).getAttachmentId());
            if (reference != null) {
                ModuleUtils.duplicateModuleAttachment(target, module, attachment).usingCustomPutAction(putAction);
            }
        }
    }

    private void copySpecificModuleAttachments(@NotNull Set<IAttachmentId> attahcmentIds, @NotNull List<IModuleAttachment> attachments, @NotNull Consumer<Map.Entry<IAttachmentId, IAttachmentId>> putAction) {
        // The loop walks the module's attachments, not the id set, so ids that match no module
        // attachment are ignored.
        for (IModuleAttachment attachment : attachments) {
            if (attahcmentIds.contains(((IInternalAttachmentBase) attachment).getAttachmentId())) {
                ModuleUtils.duplicateModuleAttachment(target, module, attachment).usingCustomPutAction(putAction);
            }
        }
    }

    public interface OutputSelector {
        @NotNull
        Map<String, String> asStringMap();

        @NotNull
        Map<IAttachmentId, IAttachmentId> asAttachmentIdMap();
    }

    /**
     * Each method builds a fresh HashMap and fills it through the put callback while the copy
     * runs.
     */
    private class OutputSelectorImpl implements OutputSelector {
        @Override
        @NotNull
        public Map<String, String> asStringMap() {
            // The keys and values are the ids' getId strings. If two entries have equal strings,
            // the later one replaces the earlier.
            Map<String, String> attachmentIds = new HashMap<>();
            copyAttachmentsImpl(entry ->
                    attachmentIds.put(
                            entry.getKey().getId(),
                            entry.getValue().getId()
                    ));
            return attachmentIds;
        }

        @Override
        @NotNull
        public Map<IAttachmentId, IAttachmentId> asAttachmentIdMap() {
            Map<IAttachmentId, IAttachmentId> attachmentIds = new HashMap<>();
            copyAttachmentsImpl(entry ->
                    attachmentIds.put(
                            entry.getKey(),
                            entry.getValue()
                    ));
            return attachmentIds;
        }
    }
}
