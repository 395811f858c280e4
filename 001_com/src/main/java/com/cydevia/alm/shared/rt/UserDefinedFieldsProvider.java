/*
 * Reads a user's personal layout configuration for a document from the UI data store and turns its
 * visible-field items into WorkItemFieldReference lists for the work item being rendered. The
 * static helpers work from a DocumentReference and UiContext alone. The instance methods take the
 * current work item, the document and the layout index from the RichTextRenderingContext and its
 * dle part. Each missing piece gives null rather than an empty list: no current work item, no
 * document, no stored data, no layout index, or no configuration for that index.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.dle.sidebar.wi.PersonalLayoutConfigurationSaveData;
import com.cydevia.alm.shared.dle.sidebar.wi.VisibleFieldListBoxItem;
import com.cydevia.alm.ui.shared.FieldRenderType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserDefinedFieldsProvider {

    @NotNull
    private RichTextRenderingContext context;

    @Nullable
    public static PersonalLayoutConfigurationSaveData getLayoutConfigurationData(
            @NotNull
            final DocumentReference documentReference,
            @NotNull
            final UiContext uiContext) {

        final String key = getDataKey(documentReference);
        // The stored value is cast to PersonalLayoutConfigurationSaveData, so any other type
        // stored under this key makes the cast throw ClassCastException.
        final PersonalLayoutConfigurationSaveData result = (PersonalLayoutConfigurationSaveData) uiContext.uiData().getValue(key);
        return result;
    }

    @NotNull
    public static String getDataKey(
            @NotNull
            final DocumentReference documentReference) {

        // Joins project id, space path and document name with "-" and appends a fixed suffix; for
        // example project "p1", space path "_default" and document "Spec" give
        // "p1-_default-Spec-LayoutConfiguration".
        return new StringBuilder()
                .append(documentReference.projectId())
                .append("-")
                .append(documentReference.spaceReference().spacePath())
                .append("-")
                .append(documentReference.name())
                .append("-LayoutConfiguration")
                .toString();
    }

    /**
     * Package-private, so instances are created only from code in this package, always with a
     * rendering context.
     */
    UserDefinedFieldsProvider(@NotNull final RichTextRenderingContext context) {
        this.context = context;
    }

    /**
     * Returns a Boolean rather than a boolean so that null can mean "no current work item, no
     * document, or no configuration for the current layout index".
     */
    @Nullable
    public Boolean isRenderedAsTable() {
        final WorkItemReference currentWorkItemReference = this.context.dle().getCurrentWorkItemReference();
        final DocumentReference documentReference = this.context.getDocumentReference();
        if ((currentWorkItemReference == null) || (documentReference == null)) {
            return null;
        }
        final PersonalLayoutConfigurationSaveData.PersonalLayoutConfiguration configuration =
            getLayoutPersonalConfiguration(
                    documentReference,
                    this.context.getUiContext(),
                    this.context.dle().getCurrentWorkItemLayoutIndex());
        if (configuration != null) {
            return configuration.asTable();
        } else {
            return null;
        }
    }

    public boolean hasPersonalConfiguration() {
        // processFieldsConfiguration never returns null, so this is true whenever a configuration
        // with items exists, even when no start fields match.
        final List<WorkItemFieldReference> fields = this.getUserDefinedFields(true);
        if (fields != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasAnyDefinedField(final boolean startFields) {
        final List<WorkItemFieldReference> fields = this.getUserDefinedFields(startFields);
        // A null list and an empty list both count as no defined field.
        if ((fields == null) || fields.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    @Nullable
    public List<WorkItemFieldReference> getUserDefinedFields(final boolean startFields) {
        final WorkItemReference currentWorkItemReference = this.context.dle().getCurrentWorkItemReference();
        final DocumentReference documentReference = this.context.getDocumentReference();
        if ((currentWorkItemReference == null) || (documentReference == null)) {
            return null;
        }
        final List<VisibleFieldListBoxItem> items = getItemsFromUserConfiguration(
                documentReference,
                this.context.getUiContext(),
                this.context.dle().getCurrentWorkItemLayoutIndex());
        if (items == null) {
            return null;
        }

        return processFieldsConfiguration(startFields, currentWorkItemReference, items);
    }

    @NotNull
    private ArrayList<WorkItemFieldReference> processFieldsConfiguration(
            final boolean startFields,
            @NotNull
            final WorkItemReference currentWorkItemReference,
            @NotNull
            final List<VisibleFieldListBoxItem> items) {

        final ArrayList<WorkItemFieldReference> result = new ArrayList<WorkItemFieldReference>();
        for (final VisibleFieldListBoxItem item : items) {
            // An item is kept only if it is shown in the document (document-and-sidebar or
            // document-only). Start fields are the items not marked for end appearance, and end
            // fields are those marked for it. A document-only item marked for end appearance
            // therefore appears only when startFields is false.
            if ((item.isDocumentAndSidebar() || item.isDocumentOnly())
                    && ((startFields && !item.isEndAppereance()) || (!startFields && item.isEndAppereance()))) {
                FieldRenderType renderType = FieldRenderType.getFieldType(item.getRenderType());
                // When building end fields, the item with id "linkedWorkItems" always uses the
                // in-document linked work item render type, whatever render type it has stored.
                if (!startFields && "linkedWorkItems".equals(item.getId())) {
                    // end fields render linked work items with the in-document renderer
                    renderType = FieldRenderType.LINKED_WI_IN_DOC;
                }
                result.add(new WorkItemFieldReference(currentWorkItemReference, item.getId(), renderType));
            }
        }
        return result;
    }

    @Nullable
    public static ArrayList<VisibleFieldListBoxItem> getItemsFromUserConfiguration(
            @NotNull
            final DocumentReference documentReference,
            @NotNull
            final UiContext context,
            @Nullable
            final Integer layoutIndex) {

        ArrayList<VisibleFieldListBoxItem> items = null;
        // The data is read here and read again inside getLayoutPersonalConfiguration; both reads
        // use the same key.
        final PersonalLayoutConfigurationSaveData data = getLayoutConfigurationData(documentReference, context);
        if (data != null) {
            final PersonalLayoutConfigurationSaveData.PersonalLayoutConfiguration configuration = getLayoutPersonalConfiguration(
                    documentReference,
                    context,
                    layoutIndex);
            if (configuration != null) {
                items = configuration.getItems();
            }
        }
        return items;
    }

    @Nullable
    private static PersonalLayoutConfigurationSaveData.PersonalLayoutConfiguration getLayoutPersonalConfiguration(
            @NotNull
            final DocumentReference documentReference,
            @NotNull
            final UiContext context,
            @Nullable
            final Integer layoutIndex) {

        PersonalLayoutConfigurationSaveData.PersonalLayoutConfiguration result = null;
        final PersonalLayoutConfigurationSaveData data = getLayoutConfigurationData(documentReference, context);
        if ((data != null) && (layoutIndex != null)) {
            // The integer layout index is turned into its decimal string to look up the
            // configuration, so layout 2 looks up "2". A null index gives null without any lookup.
            result = data.getConfiguration(layoutIndex + "");
        }
        return result;
    }

}
