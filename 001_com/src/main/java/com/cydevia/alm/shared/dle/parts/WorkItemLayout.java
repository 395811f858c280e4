/*
 * Describes how one work item type is rendered in a document: its label, type and content type,
 * the fields placed before and after the content and in a sidebar, the icon, page break and
 * visibility flags, and optional template HTML for description and test steps.
 */
package com.cydevia.alm.shared.dle.parts;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.ui.shared.FieldRenderType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkItemLayout {

    /**
     * A single field in a layout, which can be turned into a field reference for a given work
     * item.
     */
    interface Field {

        @NotNull
        String getId();

        @NotNull
        FieldRenderType getRenderType();

        boolean isRichTextCustomField();

        @NotNull
        WorkItemFieldReference toWorkItemFieldReference(@NotNull WorkItemReference wiReference);

    }

    boolean isHidden();

    boolean isTypeNotInProject();

    boolean noPageBreak();

    @NotNull
    String getLabel();

    @NotNull
    WorkItemTypeItem getWorkItemType();

    @NotNull
    LayoutContentType getContentType();

    @NotNull
    ImmutableStrictList<Field> getFieldsAtStart();

    @NotNull
    ImmutableStrictList<Field> getFieldsAtEnd();

    @NotNull
    ImmutableStrictList<Field> getSidebarWorkItemFields();

    boolean fieldsAtEndAsTable();

    @NotNull
    HtmlLink getIconUrl();

    @Nullable
    String getTemplateDescriptionHtml();

    @Nullable
    String getTemplateTestStepsHtml();

}
