/*
 * Builds, for one work item, a fixed set of field proxies and hands them out through typed
 * accessors. Each proxy is bound to the inherited pObject (the superclass is given wi.getOldApi())
 * and to the shared read-only transaction. The constructor creates every proxy at once, and most
 * get the name of the matching WorkItemFieldsEnum constant, the same names get(String) resolves.
 * Lookup by string tries the built-in enum first and falls back to the custom fields held by the
 * superclass. Some proxies depend on each other: description is built with the attachments proxy,
 * and the outline number's renderer draws the type proxy's icon.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.approval.ProxyApprovalsField;
import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.api.model.category.ProxyCategoriesField;
import com.cydevia.alm.server.api.model.document.ProxyDocumentField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyDateOnlyField;
import com.cydevia.alm.server.api.model.fields.ProxyDurationField;
import com.cydevia.alm.server.api.model.fields.ProxyFieldsWithCustomFields;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyLocationField;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.hyperlink.ProxyHyperlinksField;
import com.cydevia.alm.server.api.model.pc.ProxyPlanningConstraintsField;
import com.cydevia.alm.server.api.model.plan.ProxyPlansField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.server.api.model.rt.ProxyLinkedResourcesField;
import com.cydevia.alm.server.api.model.tp.ProxyTimePointField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.server.api.model.user.ProxyUsersField;
import com.cydevia.alm.server.api.model.wr.ProxyWorkRecordsField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.approval.ApprovalsField;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.category.CategoriesField;
import com.cydevia.alm.shared.api.model.comment.CommentsTreeField;
import com.cydevia.alm.shared.api.model.document.DocumentField;
import com.cydevia.alm.shared.api.model.eo.UpdatableEnumOptionField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateOnlyField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDurationField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinksField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraintsField;
import com.cydevia.alm.shared.api.model.plan.PlansField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.revision.RevisionsField;
import com.cydevia.alm.shared.api.model.rt.LinkedResourcesField;
import com.cydevia.alm.shared.api.model.tp.TimePointField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.model.user.UsersField;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItemFields;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItemLinkedWorkItemsField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.model.wr.WorkRecordsField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All proxy fields are final and set once in the constructor. Accessors return them as interface
 * types, so callers see only what that interface offers: Updatable interfaces for fields such as
 * type, title, description and dueDate, and plain ones such as DateField for created and updated.
 */
public class ProxyWorkItemFields extends ProxyFieldsWithCustomFields<IWorkItem> implements UpdatableWorkItemFields {
    /**
     * Unlike the named fields, built from the item's own id (pObject.getId()) and given both
     * pObject and wi.
     */
    @NotNull
    private final ProxyIdField id;
    @NotNull
    private final ProxyUpdatableProjectField project;
    /**
     * Exposed by module() and created under the enum name module, not document.
     */
    @NotNull
    private final ProxyDocumentField document;
    /**
     * Backed by an anonymous subclass whose renderer can put the type icon in front of the text.
     */
    @NotNull
    private final ProxyStringField outlineNumber;
    @NotNull
    private final ProxyEnumOptionField type;
    @NotNull
    private final ProxyStringField title;
    /**
     * Holds a reference to the attachments proxy, so attachments must exist before this is built.
     */
    @NotNull
    private final ProxyRichTextField description;
    @NotNull
    private final ProxyEnumOptionField severity;
    @NotNull
    private final ProxyEnumOptionField priority;
    @NotNull
    private final ProxyEnumOptionField status;
    @NotNull
    private final ProxyEnumOptionField resolution;
    @NotNull
    private final ProxyBooleanField autoSuspect;
    @NotNull
    private final ProxyWorkItemLinkedWorkItemsField linkedWorkItems;
    /**
     * Created without a name argument; its own constructor fills in
     * WorkItemFieldsEnum.linkedRevisions.
     */
    @NotNull
    private final ProxyWorkItemLinkedRevisionsField linkedRevisions;
    @NotNull
    private final ProxyHyperlinksField hyperlinks;
    /**
     * Also created without a name argument, like linkedWorkItems and linkedRevisions.
     */
    @NotNull
    private final ProxyWorkItemCommentsTreeField comments;
    /**
     * One instance shared three ways: held by description, and returned by both attachments() and
     * getAttachmentsField().
     */
    @NotNull
    private final ProxyAttachmentBasesField attachments;
    @NotNull
    private final ProxyCategoriesField categories;
    @NotNull 
    private final ProxyUserField author;
    @NotNull
    private final ProxyUsersField assignee;
    /**
     * initialEstimate, timeSpent and remainingEstimate are independent duration proxies; nothing
     * in this class keeps them consistent with each other.
     */
    @NotNull 
    private final ProxyDurationField initialEstimate;
    @NotNull 
    private final ProxyDurationField timeSpent;
    @NotNull 
    private final ProxyDurationField remainingEstimate;
    @NotNull 
    private final ProxyDateOnlyField dueDate;
    @NotNull 
    private final ProxyTimePointField timePoint;
    @NotNull
    private final ProxyDateField plannedStart;
    @NotNull
    private final ProxyDateField plannedEnd;
    @NotNull
    private final ProxyDateField resolvedOn;
    @NotNull
    private final ProxyPlansField plannedIn;
    @NotNull
    private final ProxyDateField created;
    @NotNull
    private final ProxyDateField updated;
    @NotNull
    private final ProxyWorkRecordsField workRecords;
    @NotNull
    private final ProxyApprovalsField approvals;
    @NotNull
    private final ProxyPlanningConstraintsField planningConstraints;
    @NotNull
    private final ProxyLocationField location;
    /**
     * The only proxy built from wi, the new-API item, rather than from pObject.
     */
    @NotNull
    private final ProxyLinkedResourcesField linkedResources;

    /**
     * Every proxy is created eagerly here, and all share the one transaction. The superclass
     * receives the full WorkItemFieldsEnum.values() list together with the old-API item, and the
     * pObject used below is the inherited object.
     */
    public ProxyWorkItemFields(@NotNull WorkItem wi, @NotNull InternalReadOnlyTransaction transaction) {
        super(WorkItemFieldsEnum.values(), wi.getOldApi(), transaction);

        id = new ProxyIdField(ObjectUtils.notNull(pObject.getId()), pObject, wi, transaction);
        project = new ProxyUpdatableProjectField(WorkItemFieldsEnum.project.name(), pObject, transaction);
        document = new ProxyDocumentField(WorkItemFieldsEnum.module.name(), pObject, transaction);
        // Assigned before outlineNumber. The outlineNumber renderer reads this field each time it
        // renders, so it finds it already set.
        type = new ProxyEnumOptionField(WorkItemFieldsEnum.type.name(), pObject, pObject, transaction);
        
        // Overrides only rendering. When the renderer's withIcon flag is on, the type's icon,
        // rendered with its text turned off, comes before the outline number. For example, an
        // outline number "3.1" renders as the type icon followed by "3.1", and as "3.1" alone when
        // withIcon is off.
        outlineNumber = new ProxyStringField(WorkItemFieldsEnum.outlineNumber.name(), pObject, transaction) {
            @Override
            @NotNull
            protected Renderer renderImpl() {
                return new EmptyRenderer(getUiContext()) {
                    @Override
                    public void htmlTo(@NotNull HtmlContentBuilder builder) {
                        if(withIcon) {
                            type.render().withText(false).htmlTo(builder);
                        }
                        
                        // The field's current value goes in through builder.text, not
                        // builder.html.
                        builder.text(get());
                    }
                };
            }
        };
        title = new ProxyStringField(WorkItemFieldsEnum.title.name(), pObject, transaction);
        
        // Must come before description, which receives this same instance.
        attachments = new ProxyAttachmentBasesField(WorkItemFieldsEnum.attachments.name(), pObject, transaction);
        description = new ProxyRichTextField(WorkItemFieldsEnum.description.name(), pObject, transaction, attachments);        
        
        severity = new ProxyEnumOptionField(WorkItemFieldsEnum.severity.name(), pObject, pObject, transaction);
        priority = new ProxyEnumOptionField(WorkItemFieldsEnum.priority.name(), pObject, pObject, transaction);
        status = new ProxyEnumOptionField(WorkItemFieldsEnum.status.name(), pObject, pObject, transaction);
        resolution = new ProxyEnumOptionField(WorkItemFieldsEnum.resolution.name(), pObject, pObject, transaction);
        autoSuspect = new ProxyBooleanField(WorkItemFieldsEnum.autoSuspect.name(), pObject, transaction);
        
        // These three proxies take no field name from this constructor.
        linkedWorkItems = new ProxyWorkItemLinkedWorkItemsField(pObject, transaction);
        linkedRevisions = new ProxyWorkItemLinkedRevisionsField(pObject, transaction);
        hyperlinks = new ProxyHyperlinksField(WorkItemFieldsEnum.hyperlinks.name(), pObject, transaction);
        comments = new ProxyWorkItemCommentsTreeField(pObject, transaction);
        categories = new ProxyCategoriesField(WorkItemFieldsEnum.categories.name(), pObject, transaction);
        author = new ProxyUserField(WorkItemFieldsEnum.author.name(), pObject, transaction);
        assignee = new ProxyUsersField(WorkItemFieldsEnum.assignee.name(), pObject, transaction);
        
        // Three separate duration proxies; no code here ties remainingEstimate to initialEstimate
        // or timeSpent.
        initialEstimate = new ProxyDurationField(WorkItemFieldsEnum.initialEstimate.name(), pObject, transaction);
        timeSpent = new ProxyDurationField(WorkItemFieldsEnum.timeSpent.name(), pObject, transaction);
        remainingEstimate = new ProxyDurationField(WorkItemFieldsEnum.remainingEstimate.name(), pObject, transaction);
        
        dueDate = new ProxyDateOnlyField(WorkItemFieldsEnum.dueDate.name(), pObject, transaction);
        timePoint = new ProxyTimePointField(WorkItemFieldsEnum.timePoint.name(), pObject, transaction);

        plannedStart = new ProxyDateField(WorkItemFieldsEnum.plannedStart.name(), pObject, transaction);
        plannedEnd = new ProxyDateField(WorkItemFieldsEnum.plannedEnd.name(), pObject, transaction);
        resolvedOn = new ProxyDateField(WorkItemFieldsEnum.resolvedOn.name(), pObject, transaction);
        plannedIn = new ProxyPlansField(WorkItemFieldsEnum.plannedIn.name(), pObject, transaction);
        created = new ProxyDateField(WorkItemFieldsEnum.created.name(), pObject, transaction);
        updated = new ProxyDateField(WorkItemFieldsEnum.updated.name(), pObject, transaction);
        
        workRecords = new ProxyWorkRecordsField(WorkItemFieldsEnum.workRecords.name(), pObject, transaction);
        approvals = new ProxyApprovalsField(WorkItemFieldsEnum.approvals.name(), pObject, transaction);
        planningConstraints = new ProxyPlanningConstraintsField(WorkItemFieldsEnum.planningConstraints.name(), pObject, transaction);

        location = new ProxyLocationField(WorkItemFieldsEnum.location.name(), pObject, transaction);
        
        // Given wi instead of pObject, so this proxy works against the new-API work item.
        linkedResources = new ProxyLinkedResourcesField(WorkItemFieldsEnum.linkedResources.name(), wi, transaction);
    }
    
    /**
     * Resolves an id by exact, case-sensitive match against the WorkItemFieldsEnum constant names,
     * then lets the matched constant pick the proxy from this object. For any other id,
     * Enum.valueOf throws IllegalArgumentException, and the id is then treated as a custom field
     * id. For example, "status" matches a built-in constant, while "riskLevel", with no constant,
     * goes to getCustomField. A custom field that shares a constant's name is therefore never
     * reached through this method.
     */
    @Override
    @NotNull
    public Field get(@NotNull String id) {
        try {
            return WorkItemFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return getCustomField(id);
        }
    }
    
    /**
     * Hook for the superclass; returns the same instance that description was built with.
     */
    @Override
    @Nullable
    protected ProxyAttachmentBasesField getAttachmentsField() {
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
    
    /**
     * Named after the enum constant module, but backed by the document proxy.
     */
    @Override
    @NotNull
    public DocumentField module() {
        return document;
    }
    
    /**
     * Returned as a plain StringField; the type icon prefix set up in the constructor shows only
     * when it is rendered.
     */
    @Override
    @NotNull
    public StringField outlineNumber() {
        return outlineNumber;
    }
    
    @Override
    @NotNull
    public UpdatableEnumOptionField type() {
        return type;
    }
    
    @Override
    @NotNull
    public UpdatableStringField title() {
        return title;
    }
    
    @Override
    @NotNull
    public UpdatableRichTextField description() {
        return description;
    }
    
    @Override
    @NotNull
    public UpdatableEnumOptionField severity() {
        return severity;
    }
    
    @Override
    @NotNull
    public UpdatableEnumOptionField priority() {
        return priority;
    }
    
    @Override
    @NotNull
    public UpdatableEnumOptionField status() {
        return status;
    }
    
    @Override
    @NotNull
    public UpdatableEnumOptionField resolution() {
        return resolution;
    }
    
    @Override
    @NotNull
    public BooleanField autoSuspect() {
        return autoSuspect;
    }

    @Override
    @NotNull
    public UpdatableWorkItemLinkedWorkItemsField linkedWorkItems() {
        return linkedWorkItems;
    }
    
    /**
     * Returned as RevisionsField. Comparing two of these proxies produces the revision-specific
     * differences object.
     */
    @Override
    @NotNull
    public RevisionsField linkedRevisions() {
        return linkedRevisions;
    }
    
    @Override
    @NotNull
    public HyperlinksField hyperlinks() {
        return hyperlinks;
    }
    
    @Override
    @NotNull
    public CommentsTreeField comments() {
        return comments;
    }
    
    @Override
    @NotNull
    public AttachmentBasesField attachments() {
        return attachments;
    }
    
    @Override
    @NotNull
    public UpdatableDurationField initialEstimate() {
        return initialEstimate;
    }
    
    @Override
    @NotNull
    public UpdatableDurationField timeSpent() {
        return timeSpent;
    }
    
    @Override
    @NotNull
    public UpdatableDurationField remainingEstimate() {
        return remainingEstimate;
    }
    
    @Override
    @NotNull
    public UpdatableDateOnlyField dueDate() {
        return dueDate;
    }
    
    /**
     * Exposed only as the read interface TimePointField.
     */
    @Override
    @NotNull
    public TimePointField timePoint() {
        return timePoint;
    }

    @Override
    @NotNull
    public DateField plannedStart() {
        return plannedStart;
    }

    @Override
    @NotNull
    public DateField plannedEnd() {
        return plannedEnd;
    }

    @Override
    @NotNull
    public DateField resolvedOn() {
        return resolvedOn;
    }

    @Override
    @NotNull
    public PlansField plannedIn() {
        return plannedIn;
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
    public CategoriesField categories() {
        return categories;
    }
    
    @Override
    @NotNull
    public UserField author() {
        return author;
    }

    /**
     * Backed by a ProxyUsersField, unlike author, which uses ProxyUserField.
     */
    @Override
    @NotNull
    public UsersField assignee() {
        return assignee;
    }
    
    @Override
    @NotNull
    public WorkRecordsField workRecords() {
        return workRecords;
    }
    
    @Override
    @NotNull
    public ApprovalsField approvals() {
        return approvals;
    }
    
    @Override
    @NotNull
    public PlanningConstraintsField planningConstraints() {
        return planningConstraints;
    }
    
    @Override
    @NotNull
    public LocationField location() {
        return location;
    }
    
    /**
     * Backed by the only proxy built from wi rather than pObject.
     */
    @Override
    @NotNull
    public LinkedResourcesField linkedResources() {
        return linkedResources;
    }
}
