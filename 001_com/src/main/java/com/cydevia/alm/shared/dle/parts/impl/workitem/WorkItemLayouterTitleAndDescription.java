/*
 * Lays out a work item part as a title followed by a rich-text description. The title is handled
 * by the WorkItemLayouterTitleAndSomething base, and the description is delegated to a
 * WorkItemLayouterWithDescriptionDelegate built over this instance. Operations that read or move
 * the DOM (paste, append, moving content, persisting and merging) first call cleanUp, which puts
 * the type icon, title and end fields back in place and lets the delegate tidy the description.
 * Cursor handling bridges the two areas: moving right from the end of the title lands at the start
 * of the description, and moving left goes back. Merging requires every layouter involved to be of
 * this type and combines title and description separately.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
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
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLayouterTitleAndDescription extends WorkItemLayouterTitleAndSomething implements WorkItemLayouterWithDescription {

    /**
     * Created in the constructor over this layouter. isMergeable and merge read this field on
     * other instances to pair description with description.
     */
    @NotNull
    final WorkItemLayouterWithDescriptionDelegate descriptionDelegate;

    public WorkItemLayouterTitleAndDescription(final @NotNull HtmlElement element,
                                               final @NotNull DocumentWorkItemElementIdHandler idHandler,
                                               final @NotNull WorkItemLayout layout) {
        super(element, idHandler, layout);
        descriptionDelegate = new WorkItemLayouterWithDescriptionDelegate(this);
    }

    @Override
    protected void renderContent(final @NotNull HtmlContentBuilder builder,
                                 final @NotNull RichTextRenderingContext context,
                                 final boolean withNotEdiableContent) {

        // The title area and description are always rendered. Referenced comments and end fields
        // are added only when non-editable content is requested, in that order, after the
        // description.
        renderTop(builder, context, withNotEdiableContent);
        renderDescription(builder, context);
        if (withNotEdiableContent) {
            renderReferencedComments(builder, context);
            renderFieldsAtEnd(builder, context);

        }
    }

    @Override
    public void reset() {
        // Clears the base class state first, then the delegate's description state.
        super.reset();
        descriptionDelegate.reset();
    }

    @Override
    public void cleanUp() {
        // Puts the type icon, title element and fields-at-end element back in their expected
        // places before the delegate tidies the description, so later range and content reads see
        // the standard structure.
        moveTypeIconToRightPlace();
        cleanUpTitleElement();
        moveFieldsAtEndElementToRightPlace();
        descriptionDelegate.cleanUp();
    }

    @Override
    public void processForPasting(final @NotNull DlePasteContext pasteContext) {
        // cleanUp runs first so the delegate processes the pasted content within the normalized
        // structure.
        cleanUp();
        descriptionDelegate.processForPasting(pasteContext);
    }

    @Override
    public final void append(final @NotNull StrictList<RichTextNode> nodes) {
        cleanUp();
        descriptionDelegate.append(nodes);
    }

    @NotNull
    @Override
    public final HtmlNode getNodeBeforeDescription() {
        // These two nodes bound the description: it lies after the title element and before the
        // fields-at-end element, which may be null.
        return getTitleElementWithPositionFix();
    }

    @Nullable
    @Override
    public HtmlNode getNodeAfterDescription() {
        return getFieldsAtEndElement();
    }

    @Override
    public void moveContentToPart(final @NotNull EditablePart part, final @NotNull UiContext context) {
        cleanUp();
        // The title's child nodes are appended to the target part first and the description
        // follows, so the receiving part gets title text then description.
        part.append(new StrictListImpl<>(getTitleContent().getChildNodes()));
        descriptionDelegate.moveContentToPart(part, context);
    }

    @NotNull
    @Override
    public PartCursorFixer fixCursor() {
        // The start snaps to the start of the title and the end to the end of the description. A
        // cursor in the middle is moved only when it sits at the end of the title or the start of
        // the description; otherwise it is returned unchanged.
        return new PartCursorFixer() {

            @NotNull
            @Override
            public HtmlRangePoint atStart() {
                return fixCursorAtStartOfTitle();
            }

            @NotNull
            @Override
            public HtmlRangePoint inTheMiddle(final @NotNull HtmlRangePoint cursor) {
                if (isCursorAtEndOfTitle(cursor)) {
                    return fixCursorAtEndOfTitle();
                }
                if (descriptionDelegate.isCursorAtStartOfDescription(cursor)) {
                    return descriptionDelegate.fixCursorAtStartOfDescription();
                }
                return cursor;
            }

            @NotNull
            @Override
            public HtmlRangePoint atEnd() {
                return descriptionDelegate.fixCursorAtEndOfDescription();
            }
        };
    }

    //corrects cursor position after it is moved or after key pressed
    // if result is null - means nothing to change, leave default position
    @Nullable
    @Override
    public HtmlRangePoint fixCursorMoving(final @NotNull HtmlRangePoint cursorPoint, final @NotNull HtmlEvent event) {

        boolean right = event.isKey().right();
        boolean left = event.isKey().left();
        boolean up = event.isKey().up();

        if (!right && !left && !up) {
            return null; //fix cursor only if navigation using KEY_RIGHT, KEY_LEFT or KEY_UP button
        }

        // Worked cases: right arrow at the end of the title goes to the start of the description;
        // left arrow at the start of the description goes to the end of the title; up arrow
        // outside the title goes to fixCursorMovingUp only on IE or IE11. Every other combination
        // returns null.
        if (isCursorInsideTitle(cursorPoint)) {
            if (right && isCursorAtEndOfTitle(cursorPoint)) {
                //fix cursor moving right
                return descriptionDelegate.fixCursorAtStartOfDescription();
            }
        } else {
            if (left && descriptionDelegate.isCursorAtStartOfDescription(cursorPoint)) {
                //fix cursor moving left
                return fixCursorAtEndOfTitle();
            } else {
                BrowserType browserType = event.getEventContext().getUiContext().browserType();
                if (up && (browserType.isIE() || browserType.isIE11())) {
                    return fixCursorMovingUp(cursorPoint);
                }
            }
        }
        return null;
    }

    @NotNull
    @Override
    public PartKeyDownHandlerBase getKeyDownHandler(final @NotNull AbstractEvent event,
                                                    final @NotNull HtmlRange selectedRange,
                                                    final @NotNull WorkItemPart workItemPart,
                                                    final @NotNull DleModel model) {

        return new WorkItemLayouterTitleAndDescriptionKeyDownHandler(event, selectedRange, workItemPart, model, this);
    }

    @Override
    public void persistWorkItemFields(final @NotNull InternalUpdatableWorkItem workItem, final @NotNull RichTextRenderingContext context) {

        // Normalizes the DOM before the title and description are read out and stored on the work
        // item.
        cleanUp();
        setTitle(workItem);
        descriptionDelegate.persistDescription(workItem, context);
    }

    @NotNull
    public HtmlRange getDescriptionRange() {
        return descriptionDelegate.getDescriptionRange();
    }

    @NotNull
    @Override
    public HtmlRange getContentRange() {
        // Spans from the start of the title to the end of the description, so the fields-at-end
        // area is left out.
        return new HtmlRange(getTitleRange().getStart(), getDescriptionRange().getEnd());
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
        // only the description is offered for formatting, not the title
        return new ImmutableStrictList<>(getDescriptionRange());
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        // only the description is offered for formatting, not the title
        return new ImmutableStrictList<>(getDescriptionRange());
    }

    @Override
    public boolean isEmpty() {
        // The title check is not trimmed, so a title of "  " makes the part non-empty here, even
        // though getTitleOrDerivedTitle treats it as blank.
        boolean result = getTitlePlainText().isEmpty();
        if (!result) {
            return false;
        }
        return descriptionDelegate.isDescriptionEmpty();
    }

    @Override
    public boolean isDescriptionEmpty() {
        return descriptionDelegate.isDescriptionEmpty();
    }

    @NotNull
    @Override
    public HtmlRange insertElementContentAtCursor(@NotNull HtmlRange range, @NotNull HtmlElement contentForPaste) {
        if (getTitleElementWithPositionFix().isOrHasDescendant(range.getStart().getContainer())) {
            //if cursor was put in title we don't apply rich text formatting
            return range.execute().insertOnlyTextNodes(contentForPaste);
        } else {
            //do insert as usual
            return HtmlUtils.insertNodesAtCursor(range, contentForPaste.getChildNodes());
        }
    }

    @Override
    public boolean isMergeable(final @NotNull RichTextMergeContext context,
                               final @NotNull WorkItemLayouter originalPartLayouter,
                               final @NotNull WorkItemLayouter serverPartLayouter) {

        // Both other layouters must be title-and-description layouters; any other layout is never
        // mergeable with this one.
        if (!(originalPartLayouter instanceof WorkItemLayouterTitleAndDescription)
                || !(serverPartLayouter instanceof  WorkItemLayouterTitleAndDescription)) {
            return false;
        }

        final WorkItemLayouterTitleAndDescription originalLayouter = (WorkItemLayouterTitleAndDescription) originalPartLayouter;
        final WorkItemLayouterTitleAndDescription serverLayouter = (WorkItemLayouterTitleAndDescription) serverPartLayouter;

        // All three layouters are normalized before their titles and descriptions are compared.
        cleanUp();
        originalLayouter.cleanUp();
        serverLayouter.cleanUp();

        if (!titleIsMergeable(originalLayouter, serverLayouter)) {
            return false;
        }

        // The title must be mergeable first; only then does the description delegate decide.
        return descriptionDelegate.isMergeable(context, originalLayouter.descriptionDelegate, serverLayouter.descriptionDelegate);
    }

    @Override
    public boolean merge(final @NotNull RichTextMergeContext context,
                         final @NotNull WorkItemLayouter originalPartLayouter,
                         final @NotNull WorkItemLayouter clientPartLayouter) {

        if (!(originalPartLayouter instanceof WorkItemLayouterTitleAndDescription)
                || !(clientPartLayouter instanceof  WorkItemLayouterTitleAndDescription)) {
            return false;
        }

        final WorkItemLayouterTitleAndDescription originalLayouter = (WorkItemLayouterTitleAndDescription) originalPartLayouter;
        final WorkItemLayouterTitleAndDescription clientLayouter = (WorkItemLayouterTitleAndDescription) clientPartLayouter;

        cleanUp();
        originalLayouter.cleanUp();
        clientLayouter.cleanUp();

        // The title is merged before the description, and the method returns true once both steps
        // have run.
        mergeTitle(originalLayouter, clientLayouter);
        descriptionDelegate.merge(context, originalLayouter.descriptionDelegate, clientLayouter.descriptionDelegate);
        return true;
    }

    @NotNull
    @Override
    public String getTitleOrDerivedTitle() {
        // A title that is empty after trimming, for example "   ", falls back to a title derived
        // from the description.
        String title = getTitlePlainText();
        if (StringUtils.isEmptyTrimmed(title)) {
            title = descriptionDelegate.getDerivedTitleFromDescription();
        }
        return title;
    }

    @Override
    public void applyTemplate(final @NotNull WorkItemLayoutResolver layoutResolver) {

        // The template is applied only when both title and description are empty, and only the
        // template description HTML is written, into the description range.
        if (isEmpty()) {
            WorkItemLayout workItemLayout = layoutResolver.getLayout(idHandler.getLayout());
            applyValueFromTemplate(workItemLayout.getTemplateDescriptionHtml(), getDescriptionRange());
        }
    }

    @Override
    public void processForWorkItemOverwrite(final @NotNull DleWorkItemOverwriteContext overwriteContext) {
        // Overwriting a work item is passed entirely to the description delegate; the title is not
        // touched here.
        descriptionDelegate.processForWorkItemOverwrite(overwriteContext);
    }
}
