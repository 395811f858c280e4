/*
 * Read-only set of typed accessors for a work item's fields, each returning a non-null field
 * object whose type fits its value: ids, enum options, text, dates, durations, users, and
 * collections such as links, comments, attachments and approvals. WorkItemFieldsEnum reaches these
 * accessors by name, and UpdatableWorkItemFields overrides part of them with writable types.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.approval.ApprovalsField;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.category.CategoriesField;
import com.cydevia.alm.shared.api.model.comment.CommentsTreeField;
import com.cydevia.alm.shared.api.model.document.DocumentField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.DateOnlyField;
import com.cydevia.alm.shared.api.model.fields.DurationField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinksField;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraintsField;
import com.cydevia.alm.shared.api.model.plan.PlansField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.revision.RevisionsField;
import com.cydevia.alm.shared.api.model.rt.LinkedResourcesField;
import com.cydevia.alm.shared.api.model.tp.TimePointField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.model.user.UsersField;
import com.cydevia.alm.shared.api.model.wr.WorkRecordsField;

import org.jetbrains.annotations.NotNull;

public interface WorkItemFields extends Fields
{

	@NotNull
	IdField id();

	@NotNull
	ProjectField project();

	/**
	 * The containing document is exposed under the name module, typed as a DocumentField.
	 */
	@NotNull
	DocumentField module();

	/**
	 * Outline number is plain text, not a number type, so values are compared and sorted as
	 * strings.
	 */
	@NotNull
	StringField outlineNumber();

	@NotNull
	EnumOptionField type();

	@NotNull
	StringField title();

	@NotNull
	RichTextField description();

	@NotNull
	EnumOptionField severity();

	@NotNull
	EnumOptionField priority();

	@NotNull
	EnumOptionField status();

	@NotNull
	EnumOptionField resolution();

	/**
	 * Single boolean flag, reached by name through WorkItemFieldsEnum.autoSuspect.
	 */
	@NotNull
	BooleanField autoSuspect();

	/**
	 * Linked work items split into direct, back and external views; see
	 * WorkItemLinkedWorkItemsField.
	 */
	@NotNull
	WorkItemLinkedWorkItemsField linkedWorkItems();

	@NotNull
	RevisionsField linkedRevisions();

	@NotNull
	HyperlinksField hyperlinks();

	@NotNull
	CommentsTreeField comments();

	@NotNull
	AttachmentBasesField attachments();

	/**
	 * The three estimate fields share DurationField and are among the accessors that
	 * UpdatableWorkItemFields makes writable.
	 */
	@NotNull
	DurationField initialEstimate();

	@NotNull
	DurationField timeSpent();

	@NotNull
	DurationField remainingEstimate();

	/**
	 * Date without time of day, unlike plannedStart, plannedEnd, resolvedOn, created and updated,
	 * which are full DateField values.
	 */
	@NotNull
	DateOnlyField dueDate();

	@NotNull
	TimePointField timePoint();

	@NotNull
	DateField plannedStart();

	@NotNull
	DateField plannedEnd();

	@NotNull
	DateField resolvedOn();

	/**
	 * Plans the item is planned in, returned as a multi-value field.
	 */
	@NotNull
	PlansField plannedIn();

	@NotNull
	DateField created();

	@NotNull
	DateField updated();

	@NotNull
	CategoriesField categories();

	@NotNull
	UserField author();

	/**
	 * Assignee is a UsersField and can hold several users, while author is a single UserField.
	 */
	@NotNull
	UsersField assignee();

	@NotNull
	WorkRecordsField workRecords();

	@NotNull
	ApprovalsField approvals();

	@NotNull
	PlanningConstraintsField planningConstraints();

	@NotNull
	LocationField location();

	@NotNull
	LinkedResourcesField linkedResources();

}
