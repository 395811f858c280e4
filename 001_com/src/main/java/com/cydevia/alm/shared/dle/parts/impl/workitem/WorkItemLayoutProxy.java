/*
 * Adapts a JSModuleRenderingLayout to the WorkItemLayout interface used by the editor. Flags are
 * read from the layout's string properties map, and the layouter name is mapped to a content type.
 * Field lists are parsed from the properties on first use and then cached. The caches are
 * transient, so after GWT deserialization through the private no-argument constructor they start
 * empty and are parsed again when needed.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.dle.parts.LayoutContentType;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.FieldRenderType;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.shared.DefaultIconProvider;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLayoutProxy implements WorkItemLayout, IsSerializable {

    /**
     * The wrapped layout. Every getter reads from it directly, except the cached field lists.
     */
    private JSModuleRenderingLayout layout;
    private transient ImmutableStrictList<Field> fieldsAtStart;
    private transient ImmutableStrictList<Field> fieldsAtEnd;
    private transient ImmutableStrictList<Field> workItemSidebarFields;

    @SuppressWarnings("unused")
    private WorkItemLayoutProxy() {//for deserialization
    }

    /**
     * Rejects layouts without properties or a layouter, since the property getters dereference the
     * properties map without checks.
     */
    public WorkItemLayoutProxy(@NotNull JSModuleRenderingLayout layout) {
        this.layout = layout;
        if (layout.properties == null) {
            throw new NullPointerException("layout.properties is null");
        }
        if (layout.layouter == null) {
            throw new NullPointerException("layout.layouter is null");
        }
    }

    @Override
    public boolean isHidden() {
        // Boolean.parseBoolean gives true only for a case-insensitive "true", so a missing
        // property (null) or any other text reads as false.
        return Boolean.parseBoolean(layout.properties.get("hidden"));
    }

    @Override
    public boolean isTypeNotInProject() {
        return Boolean.parseBoolean(layout.properties.get("typeNotInProject"));
    }

    @NotNull
    public JSModuleRenderingLayout getLayout() {
        return layout;
    }

    @Override
    @NotNull
    public String getLabel() {
        return StringUtils.getNotNull(layout.label);
    }

    @Override
    @NotNull
    public WorkItemTypeItem getWorkItemType() {
        return ObjectUtils.notNull(new WorkItemTypeItem(layout.type));
    }

    @Override
    @NotNull
    public LayoutContentType getContentType() {
        // The explicit layouterName wins, and the layouter's own name is the fallback. Example:
        // "section" gives TITLE_AND_DESCRIPTION, while null or an unlisted name such as "table"
        // falls through to DESCRIPTION.
        String name = layout.layouterName;
        if (name == null && layout.layouter != null) {
            name = layout.layouter.name;
        }
        if ("paragraph".equals(name)) {
            return LayoutContentType.DESCRIPTION;
        }
        if ("section".equals(name)) {
            return LayoutContentType.TITLE_AND_DESCRIPTION;
        }
        if ("titleTestSteps".equals(name)) {
            return LayoutContentType.TITLE_AND_TEST_STEPS;
        }
        if ("titleDescTestSteps".equals(name)) {
            return LayoutContentType.TITLE_AND_DESCRIPTION_AND_TEST_STEPS;
        }

        return LayoutContentType.DESCRIPTION;
    }

    @Override
    @NotNull
    public ImmutableStrictList<Field> getFieldsAtStart() {
        // Parsed once and cached. An empty result is still a non-null list, so it is not parsed
        // again.
        if (fieldsAtStart == null) {
            fieldsAtStart = parseFields(layout.properties.get("fieldsAtStart"));
        }
        return fieldsAtStart;
    }

    @Override
    @NotNull
    public ImmutableStrictList<Field> getFieldsAtEnd() {
        if (fieldsAtEnd == null) {
            fieldsAtEnd = parseFields(layout.properties.get("fieldsAtEnd"));
        }
        return fieldsAtEnd;
    }

    @Override
    @NotNull
    public ImmutableStrictList<Field> getSidebarWorkItemFields() {
        if (workItemSidebarFields == null) {
            workItemSidebarFields = parseFields(layout.properties.get("sidebarWorkItemFields"));
        }
        return workItemSidebarFields;
    }

    /**
     * Builds an immutable list in the map's iteration order. fieldsAtEndAsTable is consulted for
     * every entry, so the linked-items override in createField also applies to the start and
     * sidebar lists.
     */
    @NotNull
    private ImmutableStrictList<WorkItemLayout.Field> parseFields(@Nullable String string) {
        StrictListImpl<WorkItemLayout.Field> list = new StrictListImpl<WorkItemLayout.Field>();
        for (Map.Entry<String, FieldRenderType> entry : JSModuleRenderingLayout.parseFieldsProperty(string).entrySet()) {
            list.add(createField(entry, fieldsAtEndAsTable()));
        }
        return list.toImmutable();
    }

    private WorkItemLayout.Field createField(@NotNull final Map.Entry<String, FieldRenderType> entry, final boolean isFieldsAtEndAsTable) {
        final String id = entry.getKey();
        final FieldRenderType renderType;
        // With the fields-at-end table option on, the linkedWorkItems field always renders as
        // LINKED_WI_IN_DOC, whatever its parsed type. Otherwise a missing render type defaults to
        // IMGTXT.
        if (isFieldsAtEndAsTable && "linkedWorkItems".equals(id)) {
            renderType = FieldRenderType.LINKED_WI_IN_DOC;
        } else {
            renderType = entry.getValue() != null ? entry.getValue() : FieldRenderType.IMGTXT;
        }
        // Looked up once, when the field is created. The returned field holds the id, the render
        // type and this flag as fixed values.
        final boolean richTextCustomField = layout.getRichTextCustomFields().contains(id);
        return new WorkItemLayout.Field() {
            @Override
            @NotNull
            public String getId() {
                return id;
            }

            @Override
            @NotNull
            public FieldRenderType getRenderType() {
                return renderType;
            }

            @Override
            public boolean isRichTextCustomField() {
                return richTextCustomField;
            }

            @Override
            @NotNull
            public WorkItemFieldReference toWorkItemFieldReference(@NotNull WorkItemReference workItem) {
                return new WorkItemFieldReference(workItem, getId(), getRenderType());
            }
        };
    }

    @Override
    public boolean fieldsAtEndAsTable() {
        return Boolean.parseBoolean(layout.properties.get("fieldsAtEndAsTable"));
    }

    /**
     * Heading types take their icon from getIconUrl(). Other types use their iconURL when it is
     * not blank after trimming. When there is no type or the URL is blank, the default type icon
     * is used.
     */
    @Override
    @NotNull
    public HtmlLink getIconUrl() {
        //special case for heading
        if (layout.type != null && "heading".equals(layout.type.getId())) {
            return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(layout.type.getIconUrl()));
        } else if (layout.type != null && !StringUtils.isEmptyTrimmed(layout.type.iconURL)) {
            return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(layout.type.iconURL));
        } else {
            return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(DefaultIconProvider.getDefaultIcon("type")));
        }
    }

    @Override
    @Nullable
    public String getTemplateDescriptionHtml() {
        return layout.templateDescriptionHtml;
    }

    @Override
    @Nullable
    public String getTemplateTestStepsHtml() {
        return layout.templateTestStepsHtml;
    }

    @Override
    public boolean noPageBreak() {
        return Boolean.parseBoolean(layout.properties.get("noPageBreak"));
    }
}
