/*
 * Wraps a test run as a set of field proxies. The constructor builds one proxy per built-in test
 * run field, each tied by its TestRunFieldsEnum name to the inherited pObject and the shared
 * read-only transaction. The accessor methods hand out those same instances. get(String) resolves
 * a field by its enum name and otherwise falls back to the superclass's custom fields. A few
 * fields are specialised in anonymous subclasses: status takes test-run-specific permissions,
 * summaryDefect renders its linked work item, and comments reads its roots from the run's comments
 * manager. The rich-text home page content is given the attachments field instance.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.api.model.comment.ProxyCommentBaseTreeField;
import com.cydevia.alm.server.api.model.document.ProxyDocumentField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyFieldsWithCustomFields;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyLocationField;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.project.ProxyProjectsField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.server.api.model.signatures.ProxyWorkflowSignaturesField;
import com.cydevia.alm.server.api.model.tr.parameter.ProxyTestRunParametersField;
import com.cydevia.alm.server.api.model.tr.record.ProxyTestRecordsField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.server.api.model.wi.EmptyWorkItemRenderer;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItemField;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBasesTreeField;
import com.cydevia.alm.shared.api.model.document.DocumentField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.eo.UpdatableEnumOptionField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldPermissions;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.parameter.ParametersAndDefinitionsField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.project.ProjectsField;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignaturesField;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunFieldsEnum;
import com.cydevia.alm.shared.api.model.tr.UpdatableTestRunField;
import com.cydevia.alm.shared.api.model.tr.UpdatableTestRunFields;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordsField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemField;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.persistence.model.IPObjectList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All field proxies are created eagerly in the constructor and only assigned there, so each
 * accessor returns the same instance for the life of this object.
 */
final class ProxyTestRunFields extends ProxyFieldsWithCustomFields<ITestRun> implements UpdatableTestRunFields {
    @NotNull
    private final ProxyStringField title;
    @NotNull
    private final ProxyIdField id;

    @NotNull
    private final ProxyUpdatableProjectField project;

    @NotNull
    private final ProxyTestRecordsField records;

    @NotNull
    private final ProxyEnumOptionField status;

    @NotNull
    private final ProxyDateField finishedOn;

    private final UpdatableBooleanField isTemplate;

    @NotNull
    private final ProxyUpdatableTestRunField template;

    @NotNull
    private final ProxyProjectsField projectSpan;

    @NotNull
    private final ProxyDateField created;

    @NotNull
    private final ProxyDateField updated;

    @NotNull
    private final ProxyUserField author;

    @NotNull
    private final ProxyStringField groupId;

    @NotNull
    private final ProxyEnumOptionField type;

    @NotNull
    private final ProxyWorkItemField summaryDefect;

    @NotNull
    private final ProxyStringField query;

    @NotNull
    private final ProxyBooleanField keepInHistory;

    @NotNull
    private final ProxyEnumOptionField selectTestCasesBy;

    @NotNull
    private final ProxyDocumentField document;

    @NotNull
    private final ProxyAttachmentBasesField attachments;

    @NotNull
    private final ProxyLocationField location;

    @NotNull
    private final ProxyStringField idPrefix;

    @NotNull
    private final ProxyTestRunParametersField testParameters;

    @NotNull
    private final ProxyRichTextField homePageContent;

    @NotNull
    private final ProxyBooleanField useReportFromTemplate;

    @NotNull
    private final ProxyWorkflowSignaturesField workflowSignatures;

    /**
     * Typed with ITestRun as the owning object and CommentBase as the exposed element type; where
     * its root comments come from is set by the override in the constructor.
     */
    @NotNull
    private ProxyCommentBaseTreeField<ITestRun, CommentBase> comments;

    /**
     * The superclass receives every TestRunFieldsEnum constant and the run's old API object. The
     * proxies below then read the inherited pObject and share one transaction, so they all see the
     * run through that transaction.
     */
    ProxyTestRunFields(@NotNull TestRun testRun, @NotNull InternalReadOnlyTransaction transaction) {
       super(TestRunFieldsEnum.values(), testRun.getOldApi(), transaction);

       // Unlike the other fields, the id proxy takes the object's id value instead of a field
       // name, plus the TestRun wrapper itself.
       id = new ProxyIdField(ObjectUtils.notNull(pObject.getId()), pObject, testRun, transaction);

       title = new ProxyStringField(TestRunFieldsEnum.title.name(), pObject, transaction);

       project = new ProxyUpdatableProjectField(TestRunFieldsEnum.project.name(), pObject, transaction);

       // records is built from testRun.getOldApi() directly rather than from pObject, the only
       // field here that does so.
       records = new ProxyTestRecordsField(TestRunFieldsEnum.records.name(), testRun.getOldApi(), transaction);
       // status replaces can() so its permissions come from ProxyTestRunFieldPermissions, built
       // from the run and this field; each call creates a new permissions object.
       status = new ProxyEnumOptionField(TestRunFieldsEnum.status.name(), pObject, pObject, transaction) {
           @Override
           @NotNull
           public FieldPermissions can() {
               // The qualified ProxyTestRunFields.this reaches the outer object's pObject from
               // inside the anonymous field subclass.
               return new ProxyTestRunFieldPermissions(ProxyTestRunFields.this.pObject, this);
           }
       };
       finishedOn = new ProxyDateField(TestRunFieldsEnum.finishedOn.name(), pObject, transaction);
       isTemplate = new ProxyBooleanField(TestRunFieldsEnum.isTemplate.name(), pObject, transaction);
       template = new ProxyUpdatableTestRunField(TestRunFieldsEnum.template.name(), pObject, transaction);

       projectSpan = new ProxyProjectsField(TestRunFieldsEnum.projectSpan.name(), pObject, transaction);
       created = new ProxyDateField(TestRunFieldsEnum.created.name(), pObject, transaction);
       updated = new ProxyDateField(TestRunFieldsEnum.updated.name(), pObject, transaction);
       author = new ProxyUserField(TestRunFieldsEnum.author.name(), pObject, transaction);

       groupId = new ProxyStringField(TestRunFieldsEnum.groupId.name(), pObject, transaction);

       type = new ProxyEnumOptionField(TestRunFieldsEnum.type.name(), pObject, pObject, transaction);

       // summaryDefect overrides render() so the linked work item is shown with its icon and
       // title, and any unreadable or empty case falls back to an empty renderer.
       summaryDefect = new ProxyWorkItemField(TestRunFieldsEnum.summaryDefect.name(), pObject, transaction) {
           @Override
           @NotNull
           public WorkItemRenderer render() {
               // Checking the transaction first makes a call on a finished transaction fail before
               // any permission check or read happens.
               transaction.checkNotFinished();
               // Without read permission an empty renderer is returned instead of an error, and
               // get() is never reached.
               if (!can().read()) {
                   return new EmptyWorkItemRenderer(getUiContext(), null);
               }
               final WorkItem value = get();
               // A missing linked work item also yields the empty renderer; otherwise the item's
               // own renderer is reused with icon and title turned on.
               return value != null ? value.render().withIcon(true).withTitle(): new EmptyWorkItemRenderer(getUiContext(), null);
           }
       };

       query = new ProxyStringField(TestRunFieldsEnum.query.name(), pObject, transaction);

       keepInHistory = new ProxyBooleanField(TestRunFieldsEnum.keepInHistory.name(), pObject, transaction);

       selectTestCasesBy = new ProxyEnumOptionField(TestRunFieldsEnum.selectTestCasesBy.name(), pObject, pObject, transaction);

       document = new ProxyDocumentField(TestRunFieldsEnum.document.name(), pObject, transaction);

       attachments = new ProxyAttachmentBasesField(TestRunFieldsEnum.attachments.name(), pObject, transaction);

       location = new ProxyLocationField(TestRunFieldsEnum.location.name(), pObject, transaction);

       idPrefix = new ProxyStringField(TestRunFieldsEnum.idPrefix.name(), pObject, transaction);

       testParameters = new ProxyTestRunParametersField(TestRunFieldsEnum.testParameters.name(), pObject, transaction);

       // attachments is passed in here, so it has to be assigned above this line; Java rejects
       // reading a blank final field before its assignment.
       homePageContent = new ProxyRichTextField(TestRunFieldsEnum.homePageContent.name(), pObject, transaction, attachments);

       useReportFromTemplate = new ProxyBooleanField(TestRunFieldsEnum.useReportFromTemplate.name(), pObject, transaction);

       workflowSignatures =
               new ProxyWorkflowSignaturesField<>(TestRunFieldsEnum.workflowSignatures.name(), pObject, transaction);


       // The comments tree asks getRootComments for its top level; the override supplies the run's
       // root comments from its comments manager.
       comments = new ProxyCommentBaseTreeField<ITestRun, CommentBase>(TestRunFieldsEnum.comments.name(), pObject, transaction) {
           @NotNull
           @Override
           protected <U extends ICommentBase> IPObjectList<U> getRootComments() {
               // The raw cast lets the manager's list be returned as whatever element type U the
               // caller asks for, with no compile-time check of the elements.
               return (IPObjectList) ProxyTestRunFields.this.pObject.getCommentsManager().getRootComments();
           }
       };
    }

    @Override
    @NotNull
    public Field get(@NotNull final String id) {
        try {
            // valueOf matches the exact constant name and is case-sensitive, so "status" gives the
            // status proxy while "Status" or "myField" throws and falls through to the custom
            // field lookup.
            final TestRunFieldsEnum e = TestRunFieldsEnum.valueOf(id);
            return e.get(this);
        } catch (final IllegalArgumentException ex) {
            // not a built-in field, fall back to custom fields
        }
        // Reached only when the id names no TestRunFieldsEnum constant.
        return this.getCustomField(id);
    }

    @Override
    @Nullable
    protected ProxyAttachmentBasesField getAttachmentsField() {
        // Hands the superclass the same attachments instance that homePageContent was built with.
        return attachments;
    }

    @Override
    @NotNull
    public IdField id() {
        return id;
    }

    @Override
    @NotNull
    public ProjectField project() {
        return project;
    }

    @Override
    @NotNull
    public TestRecordsField records() {
        return records;
    }

    @Override
    @NotNull
    public UpdatableEnumOptionField status() {
        return status;
    }

    /**
     * The field is held as a ProxyBooleanField under its updatable interface type, so it is
     * returned as is.
     */
    @Override
    @NotNull
    public UpdatableBooleanField isTemplate() {
        return isTemplate;
    }

    @Override
    @NotNull
    public UpdatableTestRunField template() {
        return template;
    }

    @Override
    @NotNull
    public ProjectsField projectSpan() {
        return projectSpan;
    }

    @Override
    @NotNull
    public UpdatableDateField finishedOn() {
        return finishedOn;
    }

    @Override
    @NotNull
    public DateField created() {
        return created;
    }

    @Override
    @NotNull
    public DateField updated() {
        return updated;
    }

    @Override
    @NotNull
    public UserField author() {
        return author;
    }

    @Override
    @NotNull
    public StringField groupId() {
        return groupId;
    }

    @Override
    @NotNull
    public EnumOptionField type() {
        return type;
    }

    @Override
    @NotNull
    public WorkItemField summaryDefect() {
        return summaryDefect;
    }

    @Override
    @NotNull
    public StringField query() {
        return query;
    }

    @Override
    @NotNull
    public BooleanField keepInHistory() {
        return keepInHistory;
    }

    @Override
    @NotNull
    public UpdatableEnumOptionField selectTestCasesBy() {
        return selectTestCasesBy;
    }

    @Override
    @NotNull
    public DocumentField document() {
        return document;
    }

    @Override
    @NotNull
    public AttachmentBasesField attachments() {
        return attachments;
    }

    @Override
    @NotNull
    public LocationField location() {
        return location;
    }

    @Override
    @NotNull
    public UpdatableStringField idPrefix() {
        return idPrefix;
    }

    @Override
    @NotNull
    public ParametersAndDefinitionsField testParameters() {
        return testParameters;
    }

    @Override
    @NotNull
    public UpdatableRichTextField homePageContent() {
        return homePageContent;
    }

    @Override
    @NotNull
    public UpdatableBooleanField useReportFromTemplate() {
        return useReportFromTemplate;
    }

    @Override
    @NotNull
    public WorkflowSignaturesField workflowSignatures() {
        return workflowSignatures;
    }

    /**
     * Returns the tree field whose root comments come from the override made in the constructor.
     */
    @Override
    public CommentBasesTreeField<CommentBase> comments() {
        return comments;
    }

    /**
     * Returns the title proxy, the first named field the constructor builds.
     */
    @Override
    @NotNull
    public UpdatableStringField title() {
        return title;
    }

}
