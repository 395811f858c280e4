/*
 * Declares what a module-home part editor can ask of the home that hosts it. This covers the
 * selected and referred work items and their elements, rendering layouts, scope, revision and
 * filter, undo snapshots and editability checks. It also covers the validation bar, the branch and
 * pin/unpin action factories, and the available and test-step fields. Callers get only these
 * operations, not the home itself.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.js.editors.richtext.sidebar.WorkItemRTEditorSideBarPanel;
import com.cydevia.portal.shared.JSField;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Intermediary between the module home and its part editors.
 */
public interface ModuleHomeMediatorProxy {
    /**
     * Keyed by work item id, with each value being the element rendered for that work item.
     */
    @NotNull Map<JSObjectId, Element> getSelectedWorkItems();

    /**
     * Both the id and the result may be null, so callers must handle a work item with no element.
     */
    @Nullable Element findWIElement(@Nullable JSObjectId id);

    boolean isWorkItemDescriptionEmpty(@NotNull JSObjectId id);

    /**
     * Returns a rendering layout by integer index, or null.
     */
    @Nullable JSModuleRenderingLayout getLayout(int i);

    @NotNull IScope getScope();

    @Nullable String getRevision();

    boolean isInsideUndoOrRedo();

    void snapshot();

    void setFieldElementHtml(@NotNull Element fieldElement, @NotNull String html);

    boolean isPageEditable();

    boolean areOtherThingsThanPageEditable();

    boolean isWIEditable(@NotNull JSObjectId id);

    boolean canBranchDocuments();

    @NotNull List<JSObjectId> getReferredWorkItemIds();

    /**
     * The two flags pick the direction of travel along the validation bar.
     */
    void validationBarNavigate(boolean forward, boolean upwards);

    /**
     * Returns a boolean result for showing the message, which callers can check.
     */
    boolean setValidationBarMessage(@NotNull String message);

    MHPEWorkItems getWorkItemsPartEditor();

    WorkItemRTEditorSideBarPanel getPropertiesPanel();

    /**
     * Both action factories take the work item elements to act on and never return null.
     */
    @NotNull Action createBranchAction(@NotNull Collection<Element> wiElements);

    @NotNull Action createPinUnpinAction(@NotNull Collection<Element> wiElements);

    @Nullable String getFilter();

    @NotNull List<JSField> getAvailableFields();

    @NotNull Set<String> getTestStepsFieldIds();

    @NotNull String getStructureLinkRoleId();

    @NotNull Set<WorkItemReference> getChangedWorkItemIds();

    @Nullable String getWorkItemTitle(@Nullable Element element);

    /**
     * Looks up a layout by row index, while headings share the single layout returned by
     * getHeadingLayout.
     */
    @NotNull WorkItemLayout getWorkItemLayout(final int rowIndex);

    @NotNull WorkItemLayout getHeadingLayout();

    @NotNull
    DocumentReference getDocumentReference();
}
