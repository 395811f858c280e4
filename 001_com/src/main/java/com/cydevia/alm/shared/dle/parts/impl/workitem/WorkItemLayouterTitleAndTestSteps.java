/*
 * Lays out a work item part as an editable title followed by a test-steps area, with referenced
 * comments and end fields rendered after them only when non-editable content is requested. Title
 * handling comes from the superclass and this class, while test-steps work (reset, cleanup, paste,
 * persistence, merging, cursor placement, formatting ranges, separators) is forwarded to a
 * WorkItemLayouterWithTestStepsDelegate. That delegate sees this layouter only through an adapter
 * that exposes its root and end-fields elements. Several operations call cleanUp first so the DOM
 * is normalised before ranges or content are read, and key presses go to a dedicated key-down
 * handler built per event.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.ReadOnlyFields;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.KeyEventAnalyzer;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLayouterTitleAndTestSteps extends WorkItemLayouterTitleAndSomething {

    /**
     * Holds all test-steps state; package-visible so merge code can reach the delegate of another
     * layouter of the same class.
     */
    @NotNull
    final WorkItemLayouterWithTestStepsDelegate testStepsDelegate;

  /**
   * Adapter handed to the delegate; it calls back into this layouter on each request, so the
   * delegate always gets the current elements rather than ones captured at construction.
   */
  private final WorkItemLayouterWithTestSteps withTestSteps = new WorkItemLayouterWithTestSteps() {

    @Override
    @NotNull
    public HtmlElement getElement() {
      return WorkItemLayouterTitleAndTestSteps.this.getElement();
    }

    @Nullable
    @Override
    public HtmlElement getFieldsAtEndElement() {
      return WorkItemLayouterTitleAndTestSteps.this.getFieldsAtEndElement();
    }

  };

  public WorkItemLayouterTitleAndTestSteps(@NotNull final HtmlElement element, @NotNull final DocumentWorkItemElementIdHandler idHandler, @NotNull final WorkItemLayout layout) {
    super(element, idHandler, layout);
    // Field initialisers run after super(...) returns and before this line, so withTestSteps is
    // already set here, while testStepsDelegate is still null during the super constructor.
    this.testStepsDelegate = new WorkItemLayouterWithTestStepsDelegate(this.withTestSteps);
  }

  @Override
  protected void renderContent(@NotNull final HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context, final boolean withNotEditableContent) {
    // Output follows document order: title block, then test steps, then the read-only extras.
    this.renderTop(builder, context, withNotEditableContent);
    this.renderTestSteps(builder, context);
    if (withNotEditableContent) {
      this.renderReferencedComments(builder, context);
      this.renderFieldsAtEnd(builder, context);
    }
  }

  @Override
  public void reset() {
    super.reset();
    this.testStepsDelegate.reset();
  }

  @Override
  public void cleanUp() {
    // Each step repositions or normalises one region: type icon, title, and end-fields element,
    // with the test steps cleaned last by the delegate.
    this.moveTypeIconToRightPlace();
    this.cleanUpTitleElement();
    this.moveFieldsAtEndElementToRightPlace();
    this.testStepsDelegate.cleanUp();
  }

  @Override
  public void processForPasting(@NotNull final DlePasteContext pasteContext) {
    // The layout is normalised before the delegate adjusts the pasted test steps.
    this.cleanUp();
    this.testStepsDelegate.processForPasting(pasteContext);
  }

  @Override
  public void processForWorkItemOverwrite(@NotNull final DleWorkItemOverwriteContext overwriteContext) {
    // Only the test steps are processed on overwrite; the title is not touched here.
    this.testStepsDelegate.processForWorkItemOverwrite(overwriteContext);
  }

  @Override
  public final void append(@NotNull final StrictList<RichTextNode> nodes) {
    for (final RichTextNode node : nodes) {
      // Appended nodes always go into the title, never into the test steps; each node must be an
      // InternalRichTextNode or the cast fails.
      this.getTitleElementWithPositionFix().appendChild(((InternalRichTextNode) node).getHtmlNode());
    }
    // Re-normalises the title after foreign nodes were added.
    this.cleanUp();
  }

  @Override
  public void moveContentToPart(@NotNull final EditablePart part, @NotNull final UiContext context) {
    this.cleanUp();
    // Only the title's child nodes move to the target part; the test steps stay in this layout.
    part.append(new StrictListImpl<RichTextNode>(this.getTitleContent().getChildNodes()));
  }

  @NotNull
  @Override
  public PartCursorFixer fixCursor() {
    return new PartCursorFixer() {

      @NotNull
      @Override
      public HtmlRangePoint atStart() {
        return WorkItemLayouterTitleAndTestSteps.this.fixCursorAtStartOfTitle();
      }

      @NotNull
      @Override
      public HtmlRangePoint inTheMiddle(@NotNull final HtmlRangePoint cursor) {
        // A caret at the end of the title snaps to the canonical end-of-title point.
        if (WorkItemLayouterTitleAndTestSteps.this.isCursorAtEndOfTitle(cursor)) {
          return WorkItemLayouterTitleAndTestSteps.this.fixCursorAtEndOfTitle();
        }
        else if (WorkItemLayouterTitleAndTestSteps.this.testStepsDelegate.isCursorInTestSteps(cursor) && WorkItemLayouterTitleAndTestSteps.this.testStepsDelegate.isEmpty()) {
          return WorkItemLayouterTitleAndTestSteps.this.fixCursorAtEndOfTitle();
        }
        else {
          return WorkItemLayouterTitleAndTestSteps.this.testStepsDelegate.fixCursorInTheMiddle(cursor);
        }
      }

      @NotNull
      @Override
      public HtmlRangePoint atEnd() {
        WorkItemLayouterTitleAndTestSteps.this.cleanUp();
        // A null from the delegate means the steps give no end point, so the caret falls back to
        // the end of the title.
        final HtmlRangePoint rangePoint = WorkItemLayouterTitleAndTestSteps.this.testStepsDelegate.fixCursorAtEnd();
        return rangePoint == null ? WorkItemLayouterTitleAndTestSteps.this.fixCursorAtEndOfTitle() : rangePoint;
      }
    };
  }

  @Nullable
  @Override
  public HtmlRangePoint fixCursorMoving(@NotNull final HtmlRangePoint cursorPoint, @NotNull final HtmlEvent event) {
    // Returns null when no correction is needed, letting the default movement happen.
    final KeyEventAnalyzer key = event.isKey();
    if (key.right()) {
      // Right arrow at the title end jumps straight to the start of non-empty steps, skipping the
      // boundary markup.
      if (this.isCursorAtEndOfTitle(cursorPoint) && !this.testStepsDelegate.isEmpty()) {
        return this.testStepsDelegate.fixCursorAtStart();
      }
    }
    else if (key.left()) {
      // Left arrow at the start of the steps jumps back to the end of the title.
      if (this.testStepsDelegate.isCursorInTestSteps(cursorPoint) && this.testStepsDelegate.isCursorAtStartOfTestSteps(cursorPoint)) {
        return this.fixCursorAtEndOfTitle();
      }

    }
    else if (key.up()) {
      return this.fixCursorMovingUp(cursorPoint);
    }
    else if (key.down()) {
      // Down arrow is corrected only under IE8, moving from anywhere in the title to the start of
      // non-empty steps.
      if (event.getEventContext().getUiContext().browserType().isIE8() && this.isCursorInsideTitle(cursorPoint) && !this.testStepsDelegate.isEmpty()) {
        return this.testStepsDelegate.fixCursorAtStart();
      }
    }
    return null;
  }

  @Nullable
  @Override
  protected HtmlRangePoint fixCursorMovingUp(@NotNull final HtmlRangePoint cursorPoint) {
    // Inside the title no correction is made.
    if (this.isCursorInsideTitle(cursorPoint)) {
      return null;
    }

    // A temporary span is inserted at the caret so the delegate can test whether it sits on the
    // top line of the steps; the finally block removes it even when the check throws, so the DOM
    // is left unchanged.
    final InternalHtmlElement cursorSpan = (InternalHtmlElement) this.element.createNewElement().span();
    try {
      cursorPoint.toRange().execute().insertNode(cursorSpan);
      if (this.testStepsDelegate.isCursorInTestSteps(cursorPoint) && this.testStepsDelegate.isCursorAtTopOfTestSteps(cursorSpan)) {
        return this.fixCursorAtEndOfTitle();
      }
      return null;

    }
    finally {
      cursorSpan.removeFromParent();
    }
  }

  @Override
  @NotNull
  public PartKeyDownHandlerBase getKeyDownHandler(@NotNull final AbstractEvent event, @NotNull final HtmlRange selectedRange, @NotNull final WorkItemPart part, @NotNull final DleModel model) {
    // A new handler is created for each key event.
    return new WorkItemLayouterTitleAndTestStepsKeyDownHandler(event, selectedRange, part, model, this);
  }

  @Override
  public void persistWorkItemFields(@NotNull final InternalUpdatableWorkItem workItem, @NotNull RichTextRenderingContext context) {
    cleanUp();
    boolean hasReadOnlyTestSteps = false;
    // New work items skip the read-only check, so their test steps are always persisted; existing
    // ones consult the read-only fields for the current UI role.
    if (!this.idHandler.isNew()) {
      final String currentUiRole = context.getUiContext().currentUiRole();
      ReadOnlyFields readOnlyFields = workItem.getReadOnlyFields(currentUiRole);
      hasReadOnlyTestSteps = readOnlyFields.hasReadOnlyTestSteps();

    }
    // The title is written regardless of whether the test steps are read-only.
    this.setTitle(workItem);
     if (!hasReadOnlyTestSteps) {
       testStepsDelegate.persistTestSteps(workItem, context);
     }
  }

  @NotNull
  public HtmlRange getTestStepsRange() {
    return this.testStepsDelegate.getTestStepsRange();
  }

  @NotNull
  @Override
  public HtmlRange getContentRange() {
    final HtmlRange titleRange = this.getTitleRange();
    final HtmlRangePoint start = titleRange.getStart();
    // The range runs from the title start to the steps end, or only to the title end when the
    // steps are empty.
    HtmlRangePoint end = this.testStepsDelegate.isEmpty() ? titleRange.getEnd() : this.getTestStepsRange().getEnd();
    return new HtmlRange(start, end);
  }

  @NotNull
  @Override
  public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
    return this.testStepsDelegate.getRangesForSimpleFormatting();
  }

  @Override
  @NotNull
  public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
    return this.testStepsDelegate.getRangesForRemoveFormatting();
  }

  @Override
  public boolean isEmpty() {
    // The part counts as empty only when the title text is empty and the delegate reports the test
    // steps as empty.
    final boolean result = getTitlePlainText().isEmpty();
    if (!result) {
      return false;
    }
    return testStepsDelegate.areTestStepsEmpty();
  }

  @Override
  public boolean isDescriptionEmpty() {
    // This layout has no description, so it always reports one as empty.
    return true;
  }

  @NotNull
  @Override
  public HtmlRange insertElementContentAtCursor(@NotNull final HtmlRange range, @NotNull final HtmlElement contentForPaste) {

    // Pasting into the title inserts only text nodes; anywhere else the pasted child nodes are
    // inserted as they are.
    if (this.getTitleElementWithPositionFix().isOrHasDescendant(range.getStart().getContainer())) {
      return  range.execute().insertOnlyTextNodes(contentForPaste);
    }
    else {
      return HtmlUtils.insertNodesAtCursor(range, contentForPaste.getChildNodes());
    }
  }

  @Override
  public boolean isMergeable(@NotNull final RichTextMergeContext context, @NotNull final WorkItemLayouter originalPartLayouter, @NotNull final WorkItemLayouter serverPartLayouter) {
    // All three layouters must be of this class; otherwise the part is not mergeable.
    if (originalPartLayouter instanceof WorkItemLayouterTitleAndTestSteps && serverPartLayouter instanceof WorkItemLayouterTitleAndTestSteps) {
      final WorkItemLayouterTitleAndTestSteps originalLayouter = (WorkItemLayouterTitleAndTestSteps) originalPartLayouter;
      final WorkItemLayouterTitleAndTestSteps serverLayouter = (WorkItemLayouterTitleAndTestSteps) serverPartLayouter;
      this.cleanUp();
      originalLayouter.cleanUp();
      serverLayouter.cleanUp();
      // Every layouter is cleaned first so the title and steps are compared in normalised form,
      // and both title and steps must be mergeable.
      return this.titleIsMergeable(originalLayouter, serverLayouter) && this.testStepsDelegate.isMergeable(context, originalLayouter.testStepsDelegate, serverLayouter.testStepsDelegate);
    }
    return false;
  }

  @Override
  public boolean merge(@NotNull final RichTextMergeContext context, @NotNull final WorkItemLayouter originalPartLayouter, @NotNull final WorkItemLayouter clientPartLayouter) {
    // Returns false without changes when the types differ; otherwise it merges title then steps
    // and returns true.
    if (originalPartLayouter instanceof WorkItemLayouterTitleAndTestSteps && clientPartLayouter instanceof WorkItemLayouterTitleAndTestSteps) {
      final WorkItemLayouterTitleAndTestSteps originalLayouter = (WorkItemLayouterTitleAndTestSteps) originalPartLayouter;
      final WorkItemLayouterTitleAndTestSteps clientLayouter = (WorkItemLayouterTitleAndTestSteps) clientPartLayouter;
      this.cleanUp();
      originalLayouter.cleanUp();
      clientLayouter.cleanUp();
      this.mergeTitle(originalLayouter, clientLayouter);
      this.testStepsDelegate.merge(context, originalLayouter.testStepsDelegate, clientLayouter.testStepsDelegate);
      return true;
    }
    return false;
  }

  @Override
  @NotNull
  public String getTitleOrDerivedTitle() {
    // The title text is returned as is, with nothing derived from other content.
    return this.getTitlePlainText();
  }

  @Override
  public void applyTemplate(@NotNull final WorkItemLayoutResolver layoutResolver) {
    // The layout is looked up from the id handler, and its template test-steps HTML is applied at
    // the delegate's insert range.
    final WorkItemLayout workItemLayout = layoutResolver.getLayout(this.idHandler.getLayout());
    this.applyValueFromTemplate(workItemLayout.getTemplateTestStepsHtml(), this.testStepsDelegate.getTemplateInsertRange());
  }

  @Override
  public void showTestStepsSeparator(@NotNull final UiContext context, final boolean selected) {
    this.testStepsDelegate.showTestStepsSeparator(context, selected);
  }

  @Override
  public boolean isCommentable(@NotNull final CommonSelectionWithParts selection) {
    return this.testStepsDelegate.isCommentable(selection);
  }

  @Override
  public boolean canRangeBeTrimmedToEditableContent(final HtmlRange range) {
    return this.testStepsDelegate.canRangeBeTrimmedToEditableContent(range);
  }
}
