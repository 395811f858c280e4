/*
 * Declares what a layout object for one work item in the document editor must offer. This covers
 * rendering and re-rendering its HTML, placing and moving the cursor, handling key presses, and
 * writing field values back into an updatable work item. It also covers paste, overwrite and merge
 * of two parts, plus the table of contents label, type, icon, decoration and top panel shown for
 * the item. WorkItemLayouterBase implements the element-bound parts: id and class, icon, field
 * lookup and default answers. The other methods are left to each concrete layouter.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.LayoutContentType;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.WorkItemPartCursorMover;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkItemLayouter {
    
    void render(@NotNull HtmlBuilder dest, @NotNull RichTextRenderingContext context, int childrenLayout);

    @NotNull
    HtmlElement getElement();

    void reset();

    void cleanUp();

    void moveContentToPart(@NotNull EditablePart part, @NotNull UiContext uiContext);

    void append(@NotNull StrictList<RichTextNode> nodes);

    @NotNull
    PartCursorFixer fixCursor();

    @NotNull
    WorkItemPartCursorMover moveCursor(@NotNull DleEventContext eventContext);

    /**
     * The base version gives the element's absolute bottom minus a fixed 10-pixel margin.
     */
    int getEditableAreaAbsoluteBottom();

    @Nullable
    HtmlRangePoint fixCursorMoving(@NotNull HtmlRangePoint cursor, @NotNull HtmlEvent e);

    @NotNull
    PartKeyDownHandlerBase getKeyDownHandler(@NotNull AbstractEvent abstractEvent, @NotNull HtmlRange range, @NotNull WorkItemPart workItemPart, @NotNull DleModel model);

    void renderEditableContentOnly(@NotNull HtmlBuilder sb, @NotNull RichTextRenderingContext context);

    void persistWorkItemFields(@NotNull InternalUpdatableWorkItem workItem, @NotNull RichTextRenderingContext context);

    /**
     * The base version sets the element id to the id handler's string form, so handler changes
     * reach the DOM only after this call.
     */
    void copyIdFromIdHandlerToElement();

    /**
     * The base version copies the id first and then replaces the whole class attribute.
     */
    void applyChangesToElement();

    @NotNull
    HtmlRange getContentRange();
    
    @NotNull
    ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting();

    @NotNull
    ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting();

    /**
     * In the base class this and getTypeIconUrl only look for an icon container inside the
     * element; neither creates one.
     */
    void showTypeIcon(boolean visible);

    boolean isEmpty();

    boolean isDescriptionEmpty();
    
    @NotNull
    HtmlRange insertElementContentAtCursor(@NotNull HtmlRange rangeForInsert, @NotNull HtmlElement elementToInsert);

    void processForPasting(@NotNull DlePasteContext pasteContext);

    void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext dleContext);

    boolean isMergeable(@NotNull RichTextMergeContext mergeContext, @NotNull WorkItemLayouter part1, @NotNull WorkItemLayouter part2);

    boolean merge(@NotNull RichTextMergeContext mergeContext, @NotNull WorkItemLayouter part1, @NotNull WorkItemLayouter part2);

    /**
     * The base version finds a descendant whose selector id is "cydevia_editor_field=" plus the
     * given id, and returns null when there is none.
     */
    @Nullable
    HtmlElement findFieldElement(@NotNull String fieldEnumId);
    
    /**
     * The base class offers getTocLabelLazyLoad, which builds an outline-or-id plus title text
     * from the rendered element.
     */
    @NotNull
    String getTocLabel();
    
    @NotNull
    String getTitleOrDerivedTitle();
    
    @NotNull
    WorkItemTypeItem getLayoutWorkItemType();
    
    /**
     * The base version answers DESCRIPTION unless a subclass overrides it.
     */
    @NotNull
    LayoutContentType getLayoutContentType();

    @NotNull
    String getTypeIconUrl();

    void showDecoration(@Nullable Decoration decoration);

    /**
     * The base versions of this and showTestStepsSeparator do nothing.
     */
    void showTopPanel(@Nullable String iconContent);
    
    void cleanUpForCompareClientChanges();

    void applyTemplate(@NotNull WorkItemLayoutResolver layoutResolver);
    
    void showTestStepsSeparator(@NotNull UiContext dleUiContext, boolean flag);
    
    /**
     * The base versions of this and canRangeBeTrimmedToEditableContent always return true.
     */
    boolean isCommentable(@NotNull CommonSelectionWithParts selection);
    
    boolean canRangeBeTrimmedToEditableContent(HtmlRange range);
    
    /**
     * The base version returns the reference held by the id handler.
     */
    WorkItemReference getWorkItemReference();

}
