/*
 * Wraps a tracker work item so it can be used as the API's read and update work item, tied to the
 * one transaction it was created with. Nearly every method first calls checkNotFinished on that
 * transaction and then reads or writes the wrapped object, so an instance must not be used after
 * its transaction ends. One instance serves both reading and updating, because getUpdatable
 * returns the same object. Field access goes through a ProxyWorkItemFields built in the
 * constructor. The test management service arrives later by Guice member injection. Several
 * methods turn a reference back into its underlying item by calling getOriginal and casting the
 * result to ProxyWorkItem.
 */
package com.cydevia.alm.server.api.model.wi;

import com.google.inject.Inject;
import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.server.api.model.wi.testcase.ProxyTestCase;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItemFields;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemAttachmentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemPermissions;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.ReadOnlyFields;
import com.cydevia.alm.shared.api.model.wi.testcase.internal.InternalTestCase;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.internal.model.IAttachmentId;
import com.cydevia.alm.tracker.internal.workitems.WorkItemAttachmentsDuplicator;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWithAttachments;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerAttachments;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyWorkItem extends ProxyModelObject<WorkItem, WorkItemReference, IWorkItem>
        implements InternalUpdatableWorkItem {

    /**
     * Looked up once from the platform when the class loads and shared by all instances; only the
     * auto-suspect check uses it.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
            .lookupService(ITrackerService.class);

    private ITestManagementService testManagementService;

    @NotNull
    private final ProxyWorkItemFields fields;

    public ProxyWorkItem(@NotNull IWorkItem workItem, @NotNull InternalReadOnlyTransaction transaction) {
        super(workItem, transaction);
        this.fields = new ProxyWorkItemFields(this, transaction);
        // Injection runs last, after the fields helper exists, and fills testManagementService
        // through setTestManagementService.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Override
    @NotNull
    protected WorkItem createModelObject(@NotNull IWorkItem workItem) {
        return new ProxyWorkItem(workItem, transaction);
    }

    @Inject
    public void setTestManagementService(ITestManagementService testManagementService) {
        this.testManagementService = testManagementService;
    }

    @NotNull
    public static IWorkItem getIWorkItem(@NotNull WorkItemReference reference,
            @NotNull ReadOnlyTransaction transaction) {
        // The cast requires the reference to resolve to a ProxyWorkItem; any other WorkItem
        // implementation throws ClassCastException here.
        return ((ProxyWorkItem) reference.getOriginal(transaction)).getIWorkItem();
    }

    @NotNull
    public IWorkItem getIWorkItem() {
        return getOldApi();
    }

    @Override
    @NotNull
    protected WorkItemReference getReferenceImpl() {
        // The reference carries both the requested and the actual revision, so a proxy for a
        // historical revision produces a reference to that revision.
        PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(object, transaction.context());
        return new WorkItemReference(object.getProjectId(), object.getId(), revisionHandler.getRequestedRevision(),
                revisionHandler.getActualRevision());
    }

    @Override
    @NotNull
    public WorkItemReference getReferenceToCurrent() {
        transaction.checkNotFinished();
        // Both revisions are null here, unlike getReferenceImpl, so the reference points at the
        // current state of the item.
        return new WorkItemReference(ObjectUtils.notNull(object.getProjectId()), ObjectUtils.notNull(object.getId()),
                null, null);
    }

    @NotNull
    @Override
    public UpdatableWorkItem getUpdatable(@NotNull WriteTransaction transaction) {
        // The given write transaction is not checked or stored; only this proxy's own transaction
        // is checked, and the same proxy is returned for updates.
        this.transaction.checkNotFinished();
        return this;
    }

    @Deprecated
    @NotNull
    @Override
    public List<JSAttachment> getAttachments() {
        transaction.checkNotFinished();
        return ModuleHandlerAttachments.getAttachments(object);
    }

    @Override
    public void saveAttachments(@NotNull List<JSAttachment> attachments) {
        transaction.checkNotFinished();
        ModuleHandlerAttachments.saveAttachments(attachments, (IWithAttachments) object);
    }

    @Nullable
    @Override
    public WorkItemAttachmentReference copyAttachment(@NotNull WorkItemAttachmentReference sourceAttachmentReference,
            @NotNull String newAttachmentName) {
        transaction.checkNotFinished();

        // The source item may be a different work item; the reference is resolved in this proxy's
        // transaction and cast to reach its wrapped object.
        IWorkItem sourceModule = ((ProxyWorkItem)sourceAttachmentReference.containerReference()
                .getOriginal(transaction)).object;
        IAttachment srcAttachment = sourceModule.getAttachment(sourceAttachmentReference.name());
        // When the source has no attachment with that name, nothing is created and the method
        // returns null.
        if (srcAttachment != null) {
            IAttachment destAttachment = object.createAttachment(
                    newAttachmentName,
                    srcAttachment.getTitle(),
                    srcAttachment.getDataStream());
            // The new attachment is saved at once, and the returned reference pairs this item's
            // reference with the new name.
            destAttachment.save();
            return new WorkItemAttachmentReference(getReference(), newAttachmentName);
        }
        return null;
    }

    @NotNull
    @Override
    public UpdatableWorkItemFields fields() {
        transaction.checkNotFinished();
        return fields;
    }

    @NotNull
    @Override
    public InternalTestCase testCase() {
        return new ProxyTestCase(this, transaction);
    }

    @Override
    public void save() {
        transaction.checkNotFinished();
        object.save();
    }

    @Override
    public void setTitle(@Nullable String value) {
        transaction.checkNotFinished();
        object.setTitle(value);
    }

    @Override
    public void setDescriptionHtml(@Nullable String value) {
        transaction.checkNotFinished();
        // Null clears the description; any other string is stored as HTML text.
        if (value == null) {
            object.setDescription(null);
        } else {
            object.setDescription(Text.html(value));
        }
    }

    @Override
    public void setTestStepsHtml(@Nullable String value) {
        transaction.checkNotFinished();
        // The HTML is parsed into steps for this item, then stored through the injected test
        // management service.
        ITestSteps testSteps = TestStepsUtils.fromHtml(object, value);
        testManagementService.setTestSteps(object, testSteps);
    }

    @Override
    public void delete() {
        transaction.checkNotFinished();
        // Unresolvable items are left alone, so calling delete on them has no effect.
        if (!object.isUnresolvable()) {
            object.delete();
        }
    }

    @Override
    @NotNull
    public ReadOnlyFields getReadOnlyFields(@NotNull final String uiRole) {
        transaction.checkNotFinished();
        return new ReadOnlyFieldsImpl(object, uiRole);
    }

    @Override
    public void updateBranchItemFromOriginalItem(@NotNull WorkItemReference originalWorkItemReference,
            @Nullable Set<String> ignoreFields) {
        transaction.checkNotFinished();
        // The original item is unwrapped from its proxy, and its normal fields are copied into
        // this branch item, skipping any names in ignoreFields (null is accepted).
        IWorkItem originalItem = ((ProxyWorkItem) originalWorkItemReference.getOriginal(transaction)).getIWorkItem();
        WorkItemUtils.updateNormalFieldsInBranchItem(originalItem, this.object, ignoreFields);
    }

    @Override
    public void copyAtachmentsFromOriginalItemAndUpdateDescription(@NotNull WorkItemReference originalWorkItemReference) {
        transaction.checkNotFinished();
        IWorkItem originalItem = ((ProxyWorkItem) originalWorkItemReference.getOriginal(transaction)).getIWorkItem();

        // The map links each attachment id on the original item to the id of its copy on this
        // item, so embedded references can be rewritten.
        Map<IAttachmentId, IAttachmentId> copiedAttachments = new WorkItemAttachmentsDuplicator(originalItem, this.object)
                .copyAttachments().asAttachmentIdMap();
        Text description = object.getDescription();

        // Only a non-null description is rewritten to point at the copied attachments.
        if (description != null) {
            object.setDescription(WorkItemUtils.updateAttachmentReferences(description, copiedAttachments));
        }

        // An item with no test steps skips this step; otherwise the values of every step are
        // rewritten in place with the same map.
        Optional<ITestSteps> testStepsOptional = Optional.ofNullable(object.getTestCase().getTestSteps());
        testStepsOptional.ifPresent((ITestSteps testSteps) -> testSteps.getSteps()
                .forEach((ITestStep testStep) -> updateTestStep(testStep, copiedAttachments)));
    }

    private void updateTestStep(@NotNull ITestStep testStep, @NotNull Map<IAttachmentId, IAttachmentId> copiedAttachments) {
        List<Text> texts = testStep.getValues();
        for (int i = 0; i < texts.size(); i++) {
            // Each value is replaced by its version with attachment ids swapped through
            // copiedAttachments, keeping the list's size and order.
            texts.set(i, WorkItemUtils.updateAttachmentReferences(texts.get(i), copiedAttachments));
        }
    }

    @Nullable
    @Override
    public String getTypeId() {
        transaction.checkNotFinished();
        ITypeOpt type = object.getType();
        return type == null ? null : type.getId();
    }

    @Override
    public void doAutoSuspectIfConfigured() {
        transaction.checkNotFinished();
        // The project-level setting for the item's context is the default; the module overrides it
        // only when its autoSuspect value is set, so a module with no value keeps the context
        // setting.
        boolean doAutoSuspect = trackerService.isAutoSuspectOn(object.getContextId());
        IModule module = this.object.getModule();
        if (module != null && module.getValue("autoSuspect") != null) {
            doAutoSuspect = module.isAutoSuspect();
        }
        if (doAutoSuspect) {
            object.doAutoSuspect();
        }
        // Derived items are marked suspect whether or not auto-suspect is on.
        object.doSuspectDerivedItems();
    }

    @NotNull
    @Override
    public WorkItemRenderer render() {
        transaction.checkNotFinished();
        return new WorkItemRendererImpl(transaction.context(), this);
    }

    @Nullable
    @Override
    public String getTitle() {
        transaction.checkNotFinished();
        return object.getTitle();
    }

    @NotNull
    @Override
    public WorkItemPermissions can() {
        return new ProxyWorkItemPermissions(object);
    }

    @NotNull
    @Override
    public String label() {
        transaction.checkNotFinished();
        String title = fields().title().getIfCan();
        // A null, empty or whitespace-only title, or one the caller may not read, falls back to
        // the item id; for example, a title of "  " gives the id.
        return StringUtils.isEmptyTrimmed(title) ? getReferenceToCurrent().id() : title;
    }

    @NotNull
    @Override
    public IterableWithSize<FieldDifferences> compareWith(@NotNull ModelObject rightObject,
            @Nullable Iterable<String> ignoredFields) {
        // Starts from the work item's default ignored fields in their order; the caller's fields
        // are added after them, and duplicates collapse in the set.
        Set allIgnoredFields = new LinkedHashSet<>(IWorkItem.DIFF_IGNORED_FIELDS);
        if (ignoredFields != null) {
            allIgnoredFields.addAll(new StrictHashSet<>(ignoredFields).asSet());
        }

        // The differences come out in the order given by IWorkItem.FIELD_ORDER.
        return new ModelObjectComparator(this, rightObject, allIgnoredFields, IWorkItem.FIELD_ORDER).result();
    }
}
