/*
 * Lays out one work item as a title, then a description, then test steps, all inside a single HTML
 * element. Description and test-step behaviour is handed to two delegates, each given a small
 * adapter that exposes only the parts of this layouter it needs. Most operations that read or
 * change content call cleanUp first, so the DOM is normalized before any delegate computes ranges.
 * Cursor fixing moves the caret across the borders between the title's end, the description's
 * start and end, and the test steps' start, in that document order.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.ReadOnlyFields;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.EditablePartSelectionHelper;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.KeyEventAnalyzer;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The layout contains title of work item, description and test steps part.
 */
public class WorkItemLayouterTitleDescriptionAndTestSteps extends WorkItemLayouterTitleAndSomething {

    /**
     * Owns the description region; it sits after the title and before the test steps separator, as
     * defined by the wilwd adapter.
     */
    @NotNull
    private final WorkItemLayouterWithDescriptionDelegate descriptionDelegate;
    @NotNull
    private final WorkItemLayouterWithTestStepsDelegate testStepsDelegate;

    /**
     * Adapter for the test steps delegate. Field initializers run before the constructor body, so
     * this object already exists when the delegate is built from it.
     */
    private final WorkItemLayouterWithTestSteps wilwts = new WorkItemLayouterWithTestSteps() {

        @Override
        @NotNull
        public HtmlElement getElement() {
            return WorkItemLayouterTitleDescriptionAndTestSteps.this.getElement();
        }

        @Override
        @Nullable
        public HtmlElement getFieldsAtEndElement() {
            return WorkItemLayouterTitleDescriptionAndTestSteps.this.getFieldsAtEndElement();
        }

    };

    /**
     * Adapter for the description delegate. getNodeAfterDescription reads testStepsDelegate when
     * it is called, not when this object is created, so it must not be called before the
     * constructor has assigned that field.
     */
    private final WorkItemLayouterWithDescription wilwd = new WorkItemLayouterWithDescription() {

        @Override
        @Nullable
        public HtmlNode getNodeBeforeDescription() {
            return WorkItemLayouterTitleDescriptionAndTestSteps.this.getTitleElementWithPositionFix();
        }

        @Override
        @Nullable
        public HtmlNode getNodeAfterDescription() {
            return WorkItemLayouterTitleDescriptionAndTestSteps.this.testStepsDelegate.getSeparator();
        }

        @Override
        @NotNull
        public HtmlElement getElement() {
            return WorkItemLayouterTitleDescriptionAndTestSteps.this.getElement();
        }

    };

    public WorkItemLayouterTitleDescriptionAndTestSteps(@NotNull HtmlElement element,
            @NotNull DocumentWorkItemElementIdHandler idHandler, @NotNull WorkItemLayout layout) {
        super(element, idHandler, layout);
        // The description delegate is built first. Its adapter only reaches testStepsDelegate
        // later, at call time, so this order is enough.
        this.descriptionDelegate = new WorkItemLayouterWithDescriptionDelegate(wilwd);
        this.testStepsDelegate = new WorkItemLayouterWithTestStepsDelegate(wilwts);
    }

    /**
     * Emits the parts in the same order the cursor logic assumes: title block, description, then
     * test steps. Referenced comments and trailing fields are added only when non-editable content
     * is requested.
     */
    @Override
    protected void renderContent(final @NotNull HtmlContentBuilder builder,
            final @NotNull RichTextRenderingContext context, boolean withNotEditableContent) {
        renderTop(builder, context, withNotEditableContent);
        renderDescription(builder, context);
        if (withNotEditableContent) {
            renderReferencedComments(builder, context);
        }
        renderTestSteps(builder, context);
        if (withNotEditableContent) {
            renderFieldsAtEnd(builder, context);
        }
    }

    /**
     * Clears the base state, then the state held by each delegate.
     */
    @Override
    public void reset() {
        super.reset();
        descriptionDelegate.reset();
        testStepsDelegate.reset();
    }

    /**
     * Normalizes the DOM: the type icon, title and trailing fields are put back in place before
     * each delegate cleans up its own region. Most methods below call this before using ranges.
     */
    @Override
    public void cleanUp() {
        moveTypeIconToRightPlace();
        cleanUpTitleElement();
        moveFieldsAtEndElementToRightPlace();
        descriptionDelegate.cleanUp();
        testStepsDelegate.cleanUp();
    }

    @Override
    public void processForPasting(@NotNull DlePasteContext pasteContext) {
        cleanUp();
        descriptionDelegate.processForPasting(pasteContext);
        testStepsDelegate.processForPasting(pasteContext);
    }

    /**
     * All appended nodes go to the end of the description; the title and test steps are never
     * extended here.
     */
    @Override
    public final void append(@NotNull StrictList<RichTextNode> nodes) {
        cleanUp();
        descriptionDelegate.append(nodes);
    }

    @Override
    public void moveContentToPart(@NotNull EditablePart part, @NotNull UiContext context) {
        cleanUp();
        // Title children are appended before the description content, so in the target part the
        // title text comes first.
        part.append(new StrictListImpl<>(getTitleContent().getChildNodes()));
        descriptionDelegate.moveContentToPart(part, context);
    }

    /**
     * atStart always lands at the start of the title. inTheMiddle tests its cases in order, and
     * the first match wins. atEnd falls back to the end of the description when the test steps
     * delegate returns null.
     */
    @Override
    @NotNull
    public PartCursorFixer fixCursor() {
        return new PartCursorFixer() {
            @Override
            @NotNull
            public HtmlRangePoint atStart() {
                return fixCursorAtStartOfTitle();
            }

            @Override
            @NotNull
            public HtmlRangePoint inTheMiddle(@NotNull HtmlRangePoint cursor) {
                if (isCursorAtEndOfTitle(cursor)) {
                    return fixCursorAtEndOfTitle();
                }
                if (descriptionDelegate.isCursorAtStartOfDescription(cursor)) {
                    return descriptionDelegate.fixCursorAtStartOfDescription();
                }
                // A caret inside empty test steps has nowhere to rest there, so it is moved to the
                // end of the description.
                if (testStepsDelegate.isCursorInTestSteps(cursor) && testStepsDelegate.isEmpty()) {
                    return descriptionDelegate.fixCursorAtEndOfDescription();
                }
                return testStepsDelegate.fixCursorInTheMiddle(cursor);
            }

            @Override
            @NotNull
            public HtmlRangePoint atEnd() {
                cleanUp();
                HtmlRangePoint rangePoint = testStepsDelegate.fixCursorAtEnd();
                return rangePoint == null ? descriptionDelegate.fixCursorAtEndOfDescription() : rangePoint;
            }

        };
    }

    /**
     * Handles only the arrow keys at part borders. Right jumps from the title's end to the
     * description's start, and from the description's end into the test steps only when they are
     * not empty. Left does the reverse. Up has its own method. A null result means no correction.
     */
    @Override
    @Nullable
    public HtmlRangePoint fixCursorMoving(final @NotNull HtmlRangePoint cursorPoint, final @NotNull HtmlEvent event) {
        KeyEventAnalyzer key = event.isKey();
        if (key.right()) {
            if (isCursorAtEndOfTitle(cursorPoint)) {
                return descriptionDelegate.fixCursorAtStartOfDescription();
            }
            if (descriptionDelegate.isCursorAtEndOfDescription(cursorPoint) && !testStepsDelegate.isEmpty()) {
                return testStepsDelegate.fixCursorAtStart();
            }
        } else if (key.left()) {
            if (descriptionDelegate.isCursorAtStartOfDescription(cursorPoint)) {
                return fixCursorAtEndOfTitle();
            }
            if (testStepsDelegate.isCursorInTestSteps(cursorPoint)
                    && testStepsDelegate.isCursorAtStartOfTestSteps(cursorPoint)) {
                return descriptionDelegate.fixCursorAtEndOfDescription();
            }
        } else if (key.up()) {
            return fixCursorMovingUp(cursorPoint, event);
        }
        return null;
    }

    /**
     * Measures the caret by inserting a temporary span at its position. This is skipped in Chrome
     * and when the caret is already inside the title, the top part.
     */
    @Nullable
    protected HtmlRangePoint fixCursorMovingUp(@NotNull HtmlRangePoint cursorPoint, @NotNull HtmlEvent event) {
        if (event.getEventContext().getUiContext().browserType().isChrome()) {
            // Chrome is left to its default cursor handling.
            return null;
        }
        if (isCursorInsideTitle(cursorPoint)) {
            return null; //we are on top nothing to fix.
        }
        InternalHtmlElement titleElement = (InternalHtmlElement) getTitleElementWithPositionFix();
        InternalHtmlElement cursorSpan = (InternalHtmlElement) element.createNewElement().span();
        try {
            cursorPoint.toRange().execute().insertNode(cursorSpan);
            if (descriptionDelegate.isCursorInsideDescription(cursorPoint)) {
                BrowserType browserType = event.getEventContext().getUiContext().browserType();
                // For IE, the span is tested against the title's absolute bottom plus 6. A caret
                // on the description's first line is sent to the end of the title.
                if ((browserType.isIE() || browserType.isIE11()) && EditablePartSelectionHelper.isCursorAtTop(cursorSpan,
                        titleElement.getAbsoluteBottom() + 6, element)) {
                    //for IE: cursor on the first line of description moves to the end of title
                    return fixCursorAtEndOfTitle();
                }
            } else if (testStepsDelegate.isCursorInTestSteps(cursorPoint)
                    && testStepsDelegate.isCursorAtTopOfTestSteps(cursorSpan)) {
                return descriptionDelegate.fixCursorAtEndOfDescription();
            }
            return null;
        } finally {
            // Runs on every return path, including the early ones above, so the measuring span
            // never stays in the document.
            cursorSpan.removeFromParent();
        }
    }

    @Override
    @NotNull
    public PartKeyDownHandlerBase getKeyDownHandler(final @NotNull AbstractEvent event,
            final @NotNull HtmlRange selectedRange, final @NotNull WorkItemPart workItemPart,
            final @NotNull DleModel model) {
        return new WorkItemLayouterTitleDescriptionAndTestStepsKeyDownHandler(
                event,
                selectedRange,
                workItemPart,
                model,
                this);
    }

    /**
     * The title and description are always written. Test steps are skipped only for an existing
     * work item whose read-only fields for the current UI role include test steps. A new work item
     * never queries read-only fields, so its test steps are always written.
     */
    @Override
    public void persistWorkItemFields(final @NotNull InternalUpdatableWorkItem workItem,
            final @NotNull RichTextRenderingContext context) {
        cleanUp();
        boolean hasReadOnlyTestSteps = false;
        if (!this.idHandler.isNew()) {
            String currentUiRole = context.getUiContext().currentUiRole();
            final ReadOnlyFields readOnlyFields = workItem.getReadOnlyFields(currentUiRole);
            hasReadOnlyTestSteps = readOnlyFields.hasReadOnlyTestSteps();
        }

        setTitle(workItem);
        descriptionDelegate.persistDescription(workItem, context);
        if (!hasReadOnlyTestSteps) {
            testStepsDelegate.persistTestSteps(workItem, context);
        }
    }

    @NotNull
    public HtmlRange getDescriptionRange() {
        return descriptionDelegate.getDescriptionRange();
    }

    @NotNull
    public HtmlRange getTestStepsRange() {
        return testStepsDelegate.getTestStepsRange();
    }

    /**
     * The range always starts at the title. It ends at the test steps when they have content,
     * otherwise at the end of the description.
     */
    @Override
    @NotNull
    public HtmlRange getContentRange() {
        HtmlRangePoint start = getTitleRange().getStart();
        HtmlRangePoint end = !testStepsDelegate.isEmpty()
                ? getTestStepsRange().getEnd()
                : getDescriptionRange().getEnd();
        return new HtmlRange(
                start,
                end);
    }

    /**
     * The description range goes first here and last in getRangesForRemoveFormatting. For example,
     * if the test steps give [A, B] and the description is D, this returns [D, A, B] and the
     * removal list is [A, B, D].
     */
    @Override
    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
        List<HtmlRange> r = new ArrayList<HtmlRange>(testStepsDelegate.getRangesForSimpleFormatting().toArrayList());
        r.add(0, descriptionDelegate.getDescriptionRange());
        return new ImmutableStrictList<HtmlRange>(r);
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        List<HtmlRange> r = new ArrayList<HtmlRange>(testStepsDelegate.getRangesForRemoveFormatting().toArrayList());
        r.add(descriptionDelegate.getDescriptionRange());
        return new ImmutableStrictList<HtmlRange>(r);
    }

    /**
     * True only when the title's plain text is empty and both the description and the test steps
     * are empty; any non-empty part makes this false.
     */
    @Override
    public boolean isEmpty() {
        boolean result = getTitlePlainText().isEmpty();
        if (!result) {
            return false;
        }
        if (descriptionDelegate.isDescriptionEmpty() && testStepsDelegate.areTestStepsEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDescriptionEmpty() {
        return descriptionDelegate.isDescriptionEmpty();
    }

    @Override
    @NotNull
    public HtmlRange insertElementContentAtCursor(final @NotNull HtmlRange range,
            final @NotNull HtmlElement contentForPaste) {
        // Content pasted into the title keeps only its text nodes, so no markup enters the title.
        // Anywhere else, all child nodes are inserted.
        if (getTitleElementWithPositionFix().isOrHasDescendant(range.getStart().getContainer())) {
            return range.execute().insertOnlyTextNodes(contentForPaste);
        }
        return HtmlUtils.insertNodesAtCursor(range, contentForPaste.getChildNodes());
    }

    /**
     * Works only when both other layouters have this same class; otherwise it returns false. All
     * three are cleaned up first, so their ranges can be compared. The title, description and test
     * steps must each be mergeable for the result to be true.
     */
    @Override
    public boolean isMergeable(final @NotNull RichTextMergeContext context,
            final @NotNull WorkItemLayouter originalPartLayouter, final @NotNull WorkItemLayouter serverPartLayouter) {
        if (originalPartLayouter instanceof WorkItemLayouterTitleDescriptionAndTestSteps
                && serverPartLayouter instanceof WorkItemLayouterTitleDescriptionAndTestSteps) {
            WorkItemLayouterTitleDescriptionAndTestSteps originalLayouter =
                    (WorkItemLayouterTitleDescriptionAndTestSteps) originalPartLayouter;
            WorkItemLayouterTitleDescriptionAndTestSteps serverLayouter =
                    (WorkItemLayouterTitleDescriptionAndTestSteps) serverPartLayouter;
            cleanUp();
            originalLayouter.cleanUp();
            serverLayouter.cleanUp();
            if (titleIsMergeable(originalLayouter, serverLayouter) && descriptionDelegate.isMergeable(
                    context,
                    originalLayouter.descriptionDelegate,
                    serverLayouter.descriptionDelegate)
                    && testStepsDelegate.isMergeable(
                            context,
                            originalLayouter.testStepsDelegate,
                            serverLayouter.testStepsDelegate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without changing anything when either layouter has another class. Otherwise it
     * cleans all three up and merges the title, description and test steps in that order, then
     * returns true.
     */
    @Override
    public boolean merge(final @NotNull RichTextMergeContext context,
            final @NotNull WorkItemLayouter originalPartLayouter, final @NotNull WorkItemLayouter clientPartLayouter) {
        if (originalPartLayouter instanceof WorkItemLayouterTitleDescriptionAndTestSteps
                && clientPartLayouter instanceof WorkItemLayouterTitleDescriptionAndTestSteps) {
            WorkItemLayouterTitleDescriptionAndTestSteps originalLayouter =
                    (WorkItemLayouterTitleDescriptionAndTestSteps) originalPartLayouter;
            WorkItemLayouterTitleDescriptionAndTestSteps clientLayouter =
                    (WorkItemLayouterTitleDescriptionAndTestSteps) clientPartLayouter;
            cleanUp();
            originalLayouter.cleanUp();
            clientLayouter.cleanUp();
            mergeTitle(originalLayouter, clientLayouter);
            descriptionDelegate.merge(context, originalLayouter.descriptionDelegate, clientLayouter.descriptionDelegate);
            testStepsDelegate.merge(context, originalLayouter.testStepsDelegate, clientLayouter.testStepsDelegate);
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public String getTitleOrDerivedTitle() {
        String title = getTitlePlainText();
        // A title made only of whitespace, such as "  ", counts as empty and is replaced by a
        // title derived from the description.
        if (StringUtils.isEmptyTrimmed(title)) {
            title = descriptionDelegate.getDerivedTitleFromDescription();
        }
        return title;
    }

    /**
     * The description template is applied only when the whole layouter is empty. The test-steps
     * template is always applied, at the insert range the delegate chooses.
     */
    @Override
    public void applyTemplate(final @NotNull WorkItemLayoutResolver layoutResolver) {
        WorkItemLayout workItemLayout = layoutResolver.getLayout(idHandler.getLayout());
        if (isEmpty()) {
            applyValueFromTemplate(workItemLayout.getTemplateDescriptionHtml(), getDescriptionRange());
        }
        applyValueFromTemplate(workItemLayout.getTemplateTestStepsHtml(), testStepsDelegate.getTemplateInsertRange());
    }

    @Override
    public void showTestStepsSeparator(final @NotNull UiContext context, final boolean selected) {
        // Showing the separator, commentability, range trimming and work item overwrite are all
        // decided by the delegates alone.
        testStepsDelegate.showTestStepsSeparator(context, selected);
    }

    @Override
    public boolean isCommentable(final @NotNull CommonSelectionWithParts selection) {
        return testStepsDelegate.isCommentable(selection);
    }

    @Override
    public boolean canRangeBeTrimmedToEditableContent(HtmlRange range) {
        return testStepsDelegate.canRangeBeTrimmedToEditableContent(range);
    }

    @Override
    public void processForWorkItemOverwrite(final @NotNull DleWorkItemOverwriteContext overwriteContext) {
        descriptionDelegate.processForWorkItemOverwrite(overwriteContext);
        testStepsDelegate.processForWorkItemOverwrite(overwriteContext);
    }

}
