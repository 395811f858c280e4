/*
 * Offers each prototype a fixed set of searchable fields. These are predefined keys and hardcoded
 * paths chosen by prototype name, plus attachment content for work items and test runs when
 * content indexing is on. Custom fields are offered when their type is a String, Text or
 * DurationTime primitive or a code type. Every descriptor is a GenericFieldDescriptor except the
 * SQL one, and its regular flag and hint depend on the field id and type.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.js.editors.JSDurationEditor;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.model.ICodeType;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GenericFieldCollector extends FieldCollector {
    
    public GenericFieldCollector(BubbleQueryContext context, IPrototype prototype) {
        super(context, prototype);
    }

    /**
     * The predefined fields come from predefinedFields() in the override below, which never
     * consults this filter, so returning false excludes nothing there.
     */
    @Override
    protected boolean collect(@NotNull String fieldId) {
        return false;
    }

    /**
     * Accepts the String, Text and DurationTime primitives and any code type; every other type is
     * rejected.
     */
    private boolean isValidType(@NotNull IType keyType) {
        if (keyType instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) keyType;
            String typeName = primitiveType.getTypeName();
            if (!typeName.equals(String.class.getName()) && !typeName.equals(Text.class.getName())
                    && !typeName.equals(DurationTime.class.getName())) {
                return false;
            }
            return true;
        } else if (keyType instanceof ICodeType) {
            return true;
        }
        return false;
    }

    private boolean isDuration(@NotNull IType keyType) {
        if (keyType instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) keyType;
            return primitiveType.getTypeName().equals(DurationTime.class.getName());
        }
        return false;
    }

    @Override
    protected boolean collect(@NotNull ICustomField customField) {
        return isValidType(customField.getType());
    }
    
    @Override
    @NotNull
    protected FieldDescriptor createDescriptor(@NotNull String id) {
        // Id and name keys, backlinks and the outline number get non-regular descriptors; for
        // example backlinkedWorkItems gets regular false plus the linked work items hint.
        boolean isIdOrName = "id".equals(id) || "moduleName".equals(id) || "pageName".equals(id);
        boolean isBacklinkedWorkItems = "backlinkedWorkItems".equals(id);
        boolean isOutline = "outlineNumber".equals(id);
        // SQL gets its own descriptor type and no hint.
        if ("SQL".equals(id)) {
            return new SqlFieldDescriptor();
        }
        boolean isRegular = !(isIdOrName || isBacklinkedWorkItems || isOutline);
        GenericFieldDescriptor descriptor = new GenericFieldDescriptor(isRegular);

        // Only the first matching hint applies, checked in this order; a duration is judged by the
        // prototype's key type for the id.
        if ("document.id".equals(id)) {
            descriptor.setHint(Localization.getString("bubblePanel.DocumentBubble.Hint.message"));
        } else if (isDuration(prototype.getKeyType(id))) {
            setDurationHint(descriptor);
        } else if ("linkedWorkItems".equals(id) || isBacklinkedWorkItems) {
            descriptor.setHint(Localization.getString("bubblePanel.LinkedWorkItemsBubble.Hint.message"));
        } else if ("externallyLinkedWorkItems".equals(id)) {
            descriptor.setHint(Localization.getString("bubblePanel.ExternallyLinkedWorkItemsBubble.Hint.message"));
        }
        return descriptor;
    }
    
    private void setDurationHint(GenericFieldDescriptor descriptor) {
        descriptor.setHint(JSDurationEditor.getExamples());
    }

    @Override
    @NotNull
    protected FieldDescriptor createDescriptor(@NotNull CustomField customField) {
        // Custom fields are always regular, and only duration-typed ones get a hint, the duration
        // editor's examples.
        GenericFieldDescriptor descriptor = new GenericFieldDescriptor(true);
        if (isDuration(customField.field.getType())) {
            setDurationHint(descriptor);
        }
        return descriptor;
    }

    @Override
    protected void collectAllPredefinedFields(List<FieldDescriptor> result) {
        for (String id : predefinedFields()) {
            result.add(createAndInitDescriptor(id));
        }
        
        for (String id : hardcodedFields()) {
            result.add(createDescriptorForHardcodedFieldId(id));
        }
        
        if (isWorkItemPrototype() || isTestRunPrototype()) {
            addAttachmentContentField(result);    
        }
    }

    /**
     * Prototype names not listed fall through to an empty array, as in hardcodedFields.
     */
    private String[] predefinedFields() {
        switch (prototype.getName()) {
        case "User":
            return new String[]{"id", "name", "description", "email"};
        case "WorkItem":
            return new String[]{"id", "title", "description", "initialEstimate", "remainingEstimate", 
                    "timeSpent", "linkedWorkItems", "backlinkedWorkItems", "linkedRevisions", "externallyLinkedWorkItems", "outlineNumber", "SQL"};
        case "TestRun":
            return new String[]{"id", "title", "groupId", "query"};            
        case "Plan":
            return new String[]{"id", "name", "description", "previousTimeSpent"};
        case "Project":
            return new String[]{"id", "name", "description", "trackerPrefix"};
        case "Category":
            return new String[]{"id", "name", "description"};
        case "TimePoint":
            return new String[]{"id", "name", "description"};
        case "Module":
            return new String[]{"moduleName", "title"};
        case "WikiPage":
            return new String[]{"pageName", "title"};
        case "RichPage":
            return new String[]{"pageName", "title"};
        default:
        }
        return new String[]{};
    }
    
    /**
     * These paths get labels from bubblePanel.GenericBubble.Field.<id>.label instead of the
     * prototype's own field labels.
     */
    private String[] hardcodedFields() {
        switch (prototype.getName()) {
        case "User":
            return new String[]{};            
        case "WorkItem":
            return new String[]{"project.id", "document.id", "document.title", "comments.title", 
                    "comments.text", "workRecords.comment", "attachments.title", "attachments.fileName"};
        case "Category":
            return new String[]{"project.id"};    
        case "TimePoint":
            return new String[]{"project.id"};    
        case "Module":
            return new String[]{"project.id", "space.id.1"};
        case "WikiPage":
            return new String[]{"project.id", "space.id.1"};
        case "RichPage":
            return new String[]{"project.id", "space.id.1"};
        case "TestRun":
            return new String[]{"project.id", "attachments.title", "attachments.fileName"};
        case "Plan":
            return new String[]{"project.id", "parent.id"};
        default:
        }
        return new String[]{};
    }
    
    /**
     * Read once when the class loads; an unset property means enabled, and any value other than
     * exactly true disables it.
     */
    private static boolean contentIndexingEnabled = "true".equals(System.getProperty("attachments.indexingOfAttachmentContent.enabled", "true"));
            
    private void addAttachmentContentField(List<FieldDescriptor> result) {
        if (contentIndexingEnabled) {
            result.add(createDescriptorForHardcodedFieldId("attachments.content"));
        }
    }   
}
