/*
 * Lists the user-reference fields offered for a prototype, each as a UserFieldDescriptor keyed by
 * a hardcoded id path. collect rejects every field id, so only the predefined list applies.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.IReferenceType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class UserFieldCollector extends FieldCollector.PredefinedFieldCollector {

    public UserFieldCollector(BubbleQueryContext context, IPrototype prototype) {
        super(context, prototype);
    }

    @Override
    protected boolean collect(@NotNull String fieldId) {
        return false;
    }

    @NotNull
    @Override
    protected FieldDescriptor createDescriptor(@NotNull String id) {
        return new UserFieldDescriptor(id);
    }

    @Override
    protected void collectAllPredefinedFields(List<FieldDescriptor> result) {
        // "author.id" is offered only when the prototype's author key is a reference type.
        if (prototype.getKeyType("author") instanceof IReferenceType) {
            result.add(createDescriptorForHardcodedFieldId("author.id"));
        }
        // Besides author.id, work items get the assignee, comment author, work record user and
        // attachment author fields; test runs get only the attachment author.
        if (isWorkItemPrototype()) {
            result.add(createDescriptorForHardcodedFieldId("assignee.id"));
            result.add(createDescriptorForHardcodedFieldId("comments.author.id"));
            result.add(createDescriptorForHardcodedFieldId("workRecords.user.id"));
            result.add(createDescriptorForHardcodedFieldId("attachments.author.id"));
        } else if (isTestRunPrototype()) {
            result.add(createDescriptorForHardcodedFieldId("attachments.author.id"));
        }
    }
}
