/*
 * Adds a numbered caption paragraph above or below an image or table in a rich-text editor. When
 * the action runs, it resolves its target element into table and image node references, restores
 * any saved selection and shows a caption dialog. On OK, the dialog pushes an AddCaptionCommand
 * onto the model's command stack. The command's prepare step inspects the current selection type
 * and stores fields that pick one of four insertion paths in execute. Those paths are: beside the
 * node inside its part, into a new paragraph part, into an image's range, or at a text range. A
 * "data-keep-next" attribute marks whichever element must stay with the one after it, so the
 * caption and its object are not separated.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonSelectionState;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.CaptionNumberingHelper;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaption;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaptionParagraph;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.ElementAlignByStyleHelper;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.TablePart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddCaptionAction extends AbstractElementAction {
    @NotNull
    private CommonModel model;

    @NotNull
    private UiContext context;

    /**
     * Points at the table found by findAncestor from the target element; null when the target has
     * no table ancestor.
     */
    private HtmlNodeReference<HtmlNode, CommonEventContextWithParts> table;
    /**
     * Set only when the target element is itself an img.
     */
    private HtmlNodeReference<HtmlNode, CommonEventContextWithParts> image;

    private HtmlNodeReference<HtmlElement, CommonEventContextWithParts> targetElementReference;

    /**
     * Optional saved selection, restored before and after the dialog is shown; null skips both
     * restores.
     */
    private CommonSelectionState selectionState;

    /**
     * Undoable command; prepare must run before execute, because execute branches only on the
     * fields that prepareAction fills in (range, newParagraphPart, selectionForInsertIntoPart,
     * selectionInEditablePart).
     */
    private static class AddCaptionCommand implements CommonCommand<CommonEventContextWithParts> {

        @NotNull
        private final String sequence;
        private final boolean top;

        @NotNull
        private final String captionText;

        /**
         * Execute checks these in a fixed order: selectionForInsertIntoPart first, then
         * newParagraphPart, then the image-only case, and otherwise range.
         */
        HtmlRange range = null;
        ParagraphPart newParagraphPart = null;
        SelectionInsideEditablePart selectionForInsertIntoPart;

        @Nullable
        private HtmlNodeReference<HtmlNode, CommonEventContextWithParts> imageNodeReference;

        @Nullable
        private HtmlNodeReference<HtmlNode, CommonEventContextWithParts> tableNodeReference;

        @NotNull
        private UiContext context;
        /**
         * Set for an editable-part selection that is not a work-item selection;
         * executeSelectionOnImg reads its part and relies on it being set.
         */
        private SelectionInsideEditablePart selectionInEditablePart;

        private AddCaptionCommand(@NotNull String sequence, @NotNull String captionText, @Nullable HtmlNodeReference<HtmlNode, CommonEventContextWithParts> image, @Nullable HtmlNodeReference<HtmlNode, CommonEventContextWithParts> table, boolean top, @NotNull UiContext context) {
            this.sequence = sequence;
            this.imageNodeReference = image;
            this.tableNodeReference = table;
            this.top = top;
            this.captionText = captionText;
            this.context = context;
        }

        @Override
        public boolean prepare(@NotNull CommonPrepareCommandTransaction<CommonEventContextWithParts> transaction) {
            return prepareAction(top, transaction);
        }

        @Override
        public void execute(@NotNull CommonCommandTransaction<CommonEventContextWithParts> transaction) {
            executeAction(sequence, captionText, top, transaction);
        }

        /**
         * Returns true only when some insertion path has been chosen. Work-item selections are
         * tested first and always go to insertion beside the node inside the part. An unrecognised
         * selection type leaves range null and returns false.
         */
        private boolean prepareAction(boolean top, @NotNull CommonPrepareCommandTransaction<CommonEventContextWithParts> transaction) {
            CommonSelectionWithParts selection = transaction.getEventContext().getSelection();
            if (selection instanceof SelectionInsideWorkItemPart) {
                selectionForInsertIntoPart = (SelectionInsideEditablePart) selection;
                transaction.partForChange(selectionForInsertIntoPart.getPart());
                return true;
            } else if (selection instanceof SelectionInsideEditablePart) {
                selectionInEditablePart = (SelectionInsideEditablePart) selection;
                EditablePart part = selectionInEditablePart.getPart();
                // Table-only case. If the selected part's element is the table itself, a separate
                // caption paragraph part is created before or after it. Otherwise the table sits
                // inside the part, and the caption is inserted next to it within that part.
                if (tableNodeReference != null && imageNodeReference == null) {
                    HtmlNode tableNode = tableNodeReference.get(transaction.getEventContext());
                    if (ObjectUtils.areEqual(part.getElement(), tableNode)) {
                        newParagraphPart = createPartAndSetupPartAlign(transaction, part, top);
                        transaction.partForChange(part);
                        if (newParagraphPart != null) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        selectionForInsertIntoPart = (SelectionInsideEditablePart) selection;
                        transaction.partForChange(selectionForInsertIntoPart.getPart());
                        return true;
                    }
                } else if (tableNodeReference == null && imageNodeReference != null) {
                    transaction.partForChange(part);
                    if (top) {
                        range = selectionInEditablePart.getRange();
                    } else {
                        range = selectionInEditablePart.getRange().moveCursorAfterCurrentWord();
                        part.getElement().setAttribute("data-keep-next", Boolean.TRUE.toString());
                    }
                } else {
                    transaction.partForChange(part);
                    if (top) {
                        range = selectionInEditablePart.getRange();
                    } else {
                        range = selectionInEditablePart.getRange().moveCursorAfterCurrentWord();
                    }
                }
            } else if (selection instanceof SelectionOfParts) {
                SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
                CommonRichTextPart part = selectionOfParts.getStartPart();
                transaction.partForChange(part);
                newParagraphPart = createPartAndSetupPartAlign(transaction, part, top);
                if (newParagraphPart != null) {
                    return true;
                } else {
                    return false;
                }
            }

            // Reached by the editable-part branches that computed a range instead of returning
            // early.
            if (range != null) {
                return true;
            }
            return false;
        }

        /**
         * Creates the paragraph part before the given part when top is true, after it otherwise.
         * Alignment is copied only from table or paragraph parts; any other part type leaves the
         * new part's alignment untouched.
         */
        @Nullable
        private ParagraphPart createPartAndSetupPartAlign(@NotNull CommonPrepareCommandTransaction<CommonEventContextWithParts> transaction, @NotNull CommonRichTextPart part, boolean top) {
            ParagraphPart newPart = top
                    ? transaction.getEventContext().getParts().createBefore(part).paragraph()
                    : transaction.getEventContext().getParts().createAfter(part).paragraph();
            if (part instanceof TablePart) {
                ((TablePart) part).getAlignHelper().copyAlignToParagraphPart(newPart, transaction.getEventContext());
            } else if (part instanceof ParagraphPart) {
                ((ParagraphPart) part).getAlignHelper().copyAlignToParagraphPart(newPart, transaction.getEventContext());

            }
            return newPart;
        }

        /**
         * Dispatches on the state left by prepareAction. Every path then registers the numbering
         * style for the sequence, including the path where executeInsertCaptionIntoPart returns
         * early because its node is gone.
         */
        private void executeAction(@NotNull String sequence, @NotNull String captionText, boolean top, @NotNull CommonCommandTransaction<CommonEventContextWithParts> transaction) {
            if (selectionForInsertIntoPart != null) {
                executeInsertCaptionIntoPart(sequence, captionText, top, transaction);
            } else if (newParagraphPart != null) {
                // Below the object, the part before the new caption is flagged keep-next; above
                // it, the caption itself is flagged, so in both cases the first of the pair keeps
                // with the second.
                if (!top) {
                    CommonRichTextPart previousPart = newParagraphPart.getPreviousPart();
                    if (previousPart != null) {
                        previousPart.getElement().setAttribute("data-keep-next", Boolean.TRUE.toString());
                    }
                } else {
                    newParagraphPart.getElement().setAttribute("data-keep-next", Boolean.TRUE.toString());
                }
                new RichTextCaptionParagraph.InsertCommand(captionText, sequence, newParagraphPart, context).execute();
                // Cursor goes to the end of the new caption, and only then is the part reported as
                // created to the transaction.
                newParagraphPart.getSelectionHelper().moveCursor(transaction.getEventContext()).toEnd();
                transaction.partCreated(newParagraphPart);
            } else if (tableNodeReference == null && imageNodeReference != null) {
                executeSelectionOnImg(transaction, top);
            } else {
                HtmlElement p = new RichTextCaption.InsertCommand(captionText, sequence, range, context).execute();
                setCursorPositionAtEnd(p, transaction);
            }
            // The event context is cast to DleEventContext, so this command assumes it runs inside
            // a DLE model.
            CaptionNumberingHelper.addNumberingStyle((DleEventContext) transaction.getEventContext(), sequence);

        }

        /**
         * Builds the caption paragraph and inserts it at range, which prepareAction computed
         * inside the image's part.
         */
        private void executeSelectionOnImg(@NotNull CommonCommandTransaction<CommonEventContextWithParts> transaction, boolean top) {
            HtmlElement paragraphElem = selectionInEditablePart.getPart().getElement().createNewElement().p();
            paragraphElem.setAttribute("class", "cydevia-rte-caption-paragraph");
            if (top) {
                paragraphElem.setAttribute("data-keep-next", Boolean.TRUE.toString());
            }

            // The span markup comes from a fragment builder and is parsed through a throwaway div,
            // whose first child becomes the real span node.
            HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();

            HtmlTagBuilder span = builder.tag().span();
            span.attributes().className("cydevia-rte-caption");
            span.attributes().byName("data-sequence", sequence);

            builder.finished();
            HtmlElement divElem = selectionInEditablePart.getPart().getElement().createNewElement().div();
            divElem.setInnerHtml(builder.toString());
            HtmlNode spanNode = ObjectUtils.notNull(divElem.getFirstChild());

            // Content order is: sequence text and a space, the empty numbering span, a zero-width
            // space with a separator, then the caption text.
            paragraphElem.appendChild(divElem.createNewTextNode(sequence + " "));
            paragraphElem.appendChild(spanNode);
            // Re-serialises the current content with the separator appended; the span and text
            // nodes added above are replaced by freshly parsed copies.
            paragraphElem.setInnerHtml(addSpace(captionText, paragraphElem));
            paragraphElem.appendChild(divElem.createNewTextNode(captionText));

            range.execute().insertNode(paragraphElem);

            // The part is reset after its DOM changes and before its paragraph children are split
            // out below.
            selectionInEditablePart.getPart().reset();

            // A p inserted inside a paragraph part is moved out into separate parts. The first
            // returned part takes the original part's alignment, and a second part that carries
            // keep-next has the flag set to false.
            if (selectionInEditablePart.getPart() instanceof ParagraphPart) {
                StrictList newChildren = transaction.getEventContext().getParts().extractInvalidParagraphChildren((ParagraphPart) selectionInEditablePart.getPart(), transaction);
                ((ParagraphPart) selectionInEditablePart.getPart()).getAlignHelper().copyAlignToParagraphPart((ParagraphPart) newChildren.toArrayList().get(0), transaction.getEventContext());
                if (newChildren.size() > 1 && ((ParagraphPart) newChildren.toArrayList().get(1)).getElement().getAttribute().byName("data-keep-next") != null) {
                    ((ParagraphPart) newChildren.toArrayList().get(1)).getElement().setAttribute("data-keep-next", Boolean.FALSE.toString());
                }
            }
            setCursorPositionAtEnd(paragraphElem, transaction);
        }

        /**
         * Resolves both references against the current event context, with the image preferred
         * over the table. If neither node still resolves, nothing is inserted.
         */
        private void executeInsertCaptionIntoPart(@NotNull String sequence, @NotNull String captionText, boolean top, @NotNull CommonCommandTransaction<CommonEventContextWithParts> transaction) {
            HtmlNode table = tableNodeReference != null ? tableNodeReference.get(transaction.getEventContext()) : null;
            HtmlNode image = imageNodeReference != null ? imageNodeReference.get(transaction.getEventContext()) : null;

            HtmlNode reference = image != null ? image : table;

            if (reference == null) {
                return;
            }

            // Below the object, the image or table element keeps with the caption that follows;
            // above it, the caption paragraph gets the flag further down.
            if (!top) {
                reference.asElement().setAttribute("data-keep-next", Boolean.TRUE.toString());
            }

            HtmlElement paragraphElem = selectionForInsertIntoPart.getPart().getElement().createNewElement().p();
            paragraphElem.setAttribute("class", "cydevia-rte-caption-paragraph");

            HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();

            HtmlTagBuilder span = builder.tag().span();
            span.attributes().className("cydevia-rte-caption");
            span.attributes().byName("data-sequence", sequence);

            builder.finished();
            HtmlElement divElem = selectionForInsertIntoPart.getPart().getElement().createNewElement().div();
            divElem.setInnerHtml(builder.toString());
            HtmlNode spanNode = ObjectUtils.notNull(divElem.getFirstChild());

            paragraphElem.appendChild(divElem.createNewTextNode(sequence + " "));
            paragraphElem.appendChild(spanNode);
            paragraphElem.setInnerHtml(addSpace(captionText, paragraphElem));
            paragraphElem.appendChild(divElem.createNewTextNode(captionText));

            if (top) {
                paragraphElem.setAttribute("data-keep-next", Boolean.TRUE.toString());
            }

            // Insertion goes through the reference's parent, so the caption becomes a sibling of
            // the image or table.
            if (top) {
                ObjectUtils.notNull(reference.getParent()).insertChildBefore(paragraphElem, reference);
            } else {
                ObjectUtils.notNull(reference.getParent()).insertChildAfter(paragraphElem, reference);
            }

            alignInsertedParagraph(transaction.getEventContext(), reference, paragraphElem);

            setCursorPositionAtEnd(paragraphElem, transaction);

            // The part is reset only after the paragraph is inserted, aligned and given the
            // cursor.
            selectionForInsertIntoPart.getPart().reset();
        }

        @NotNull
        private String addSpace(@NotNull String captionText, @NotNull HtmlElement paragraphElem) {
            return paragraphElem.getInnerHtml() + "\u200b" + (captionText.isEmpty() ? "&nbsp;" : " ");
        }

        /**
         * Selects the paragraph's contents, shrinks the range to the actual content and collapses
         * it to its end, leaving a caret after the caption text.
         */
        private void setCursorPositionAtEnd(@NotNull HtmlElement paragraphElem, @NotNull CommonCommandTransaction<CommonEventContextWithParts> transaction) {
            transaction.getEventContext().setHtmlRange(HtmlRange.createForNodeContents(paragraphElem).shrinkBoundariesToContent(true, false).collapse(false));
        }

        /**
         * A table passes its alignment style straight to the paragraph. For other nodes, the
         * formatter's toggle state on the node is checked: centre first, then right, and left as
         * the default. For example, a centred image gives a centred caption.
         */
        private void alignInsertedParagraph(@NotNull CommonEventContextWithParts eventContext, @NotNull HtmlNode reference, @NotNull HtmlElement paragraphElem) {
            EditablePart part = selectionForInsertIntoPart.getPart();

            if (reference.is().table()) {
                new ElementAlignByStyleHelper(reference.asElement()).copyAlignToParagraphNode(part, paragraphElem, eventContext);
            } else {
                FormatterFactory formatterFactory = part.getFormatterFactory(HtmlRange.createForNode(reference));
                FormatterFactory captionParagraphFormatter = part.getFormatterFactory(HtmlRange.createForNode(paragraphElem));
                if (formatterFactory.alignCenter(eventContext).isToggled()) {
                    captionParagraphFormatter.alignCenter(eventContext).execute(true);
                } else if (formatterFactory.alignRight(eventContext).isToggled()) {
                    captionParagraphFormatter.alignRight(eventContext).execute(true);
                } else {
                    captionParagraphFormatter.alignLeft(eventContext).execute(true);
                }
            }
        }
    }

    /**
     * The element reference is resolved only when execute runs, not here.
     */
    public AddCaptionAction(@NotNull CommonModel model, @NotNull UiContext context, HtmlNodeReference<HtmlElement, CommonEventContextWithParts> elementReference) {
        this.model = model;
        this.context = context;
        this.targetElementReference = elementReference;
    }

    @NotNull
    @Override
    public String getLabel() {
        return context.localization().getString("richtext.objectActions.addCaption");
    }

    /**
     * Selection restore, target resolution and dialog creation run together inside one normal
     * model context.
     */
    @Override
    public void execute(@NotNull ElementActionsProvider.ElementActionContext actionContext) {
        model.executeInContext().normal(new RunnableInContext<CommonEventContextWithParts>() {
            @Override
            public void run(@NotNull CommonEventContextWithParts commonEventContextWithParts) {
                restoreSelection(commonEventContextWithParts);
                setSelectionInfo(commonEventContextWithParts);
                createDialog(commonEventContextWithParts);
            }
        });
    }

    private void restoreSelection(@NotNull CommonEventContextWithParts commonEventContextWithParts) {
        if (selectionState != null) {
            selectionState.restore(commonEventContextWithParts);
        }
    }

    private void createDialog(@NotNull CommonEventContextWithParts commonEventContextWithParts) {
        // The dialog is told whether an image and a table were found. On OK, focus returns to the
        // content area before the command is pushed, using the image and table references current
        // at that moment.
        AddCaptionDialog addCaptionDialog = new AddCaptionDialog(context, image != null, table != null, ((DleModel) model).getContentModel().getCaptionManager()) {
            @Override
            void handleOk(@NotNull String sequence, @NotNull String captionText, boolean top) {
                AddCaptionAction.this.model.getContentModel().setFocusToArea();
                AddCaptionAction.this.model.getCommandStack().executeCommand(new AddCaptionCommand(sequence, captionText, AddCaptionAction.this.image, AddCaptionAction.this.table, top, AddCaptionAction.this.context));
            }
        };
        addCaptionDialog.show(model.getUiProxy(context));
        restoreSelection(commonEventContextWithParts);
    }

    /**
     * A target that no longer resolves leaves the table and image references unchanged.
     */
    private void setSelectionInfo(@NotNull CommonEventContextWithParts commonEventContextWithParts) {
        HtmlElement htmlElement = targetElementReference.get(commonEventContextWithParts);

        if (htmlElement != null) {
            // A table reference is taken whenever a table is found from the element. It is
            // independent of the img check below, so an image inside a table sets both.
            HtmlNode tableElement = htmlElement.findAncestor(HtmlUtils.TABLE_SELECTOR);
            if (tableElement != null) {
                table = commonEventContextWithParts.getNodeReference(tableElement);
            }

            if (htmlElement.is().img()) {
                image = commonEventContextWithParts.getNodeReference(htmlElement);
            }
        }
    }

    /**
     * Null clears the saved selection, so restoreSelection does nothing.
     */
    public void setSelectionState(@Nullable CommonSelectionState selectionState) {
        this.selectionState = selectionState;
    }
}
