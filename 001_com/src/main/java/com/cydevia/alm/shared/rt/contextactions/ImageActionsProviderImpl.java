/*
 * Supplies image actions for editors whose event context has parts, backed by a CommonModel. For a
 * resizable image, it first moves the selection onto the image on Chrome and Firefox. If both the
 * element and its part are editable, it lists an optional diagram action, a resize action and a
 * caption action; a read-only image is instead selected on IE11. An attachment image also gets a
 * view action unless the selection lies inside a read-only part. When an image changes, the part
 * holding it is marked changed and the save and undo buttons are refreshed.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonSelectionState;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideReadOnlyPart;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.reina.web.js.widgets.editors.JSImageSizeDialogPage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageActionsProviderImpl extends AbstractImageActionsProvider<CommonEventContextWithParts> {

    /**
     * Used by the caption, resize and view actions and for recording part changes.
     */
    @NotNull
    private final CommonModel model;

    public ImageActionsProviderImpl(
            @NotNull final ContextActionsManager manager,
            @NotNull final UiContext context,
            @NotNull final CommonModel model) {
        super(manager, context);

        this.model = model;
    }

    @NotNull
    @Override
    public StrictList<ElementActionsProvider.ElementAction> getActions(
            @NotNull final CommonEventContextWithParts eventContext,
            @NotNull final HtmlElement element) {

        // Non-resizable images and all other elements get this list back empty, which makes the
        // manager try the next provider or ancestor.
        final StrictList<ElementActionsProvider.ElementAction> actions = new StrictListImpl<ElementActionsProvider.ElementAction>();
        if (isResizableImage(element)) {
            // Editability is computed before the selection changes, and the Chrome and Firefox
            // selection happens whether or not the image is editable.
            final boolean isEditable = isEditable(eventContext, element);
            selectImageIfChrome(eventContext, element);
            selectImageIfFF(eventContext, element);

            if (isEditable) {
                final HtmlNodeReference<HtmlElement, CommonEventContextWithParts> reference = eventContext.getNodeReference(element);
                // Created up front so that the same caption action can go into either branch
                // below.
                final AddCaptionAction action = new AddCaptionAction(model, context, eventContext.getNodeReference(element));
                final ElementActionsProvider.ElementAction diagramAction = getDiagramAction(element, eventContext);

		        if(diagramAction != null) {
				   actions.add(diagramAction);
		        }

                // Resizing needs the underlying client element, so only a ClientHtmlElement gets a
                // resize action; other elements get FakeContextAction plus the caption action.
                if (element instanceof ClientHtmlElement) {
                    final JSImageSizeDialogPage.ImageResizer resizer = new ImageResizerImpl(reference, ((ClientHtmlElement)element).getElement(), model);
                    actions.add(new ResizeImageAction(context, resizer, addFitToWidthAction()));


                    // The caption action gets the current selection state but is listed only
                    // outside an RpeEventContext. An editable client image in an RPE context
                    // therefore shows resize, a diagram action if a subclass supplies one, and
                    // view where that applies.
                    CommonSelectionState selectionState = eventContext.getSelectionState();
                    action.setSelectionState(selectionState);
                    if (!(eventContext instanceof RpeEventContext)) {
                        actions.add(action);
                    }
                } else {
                    actions.add(new FakeContextAction());
                    actions.add(action);
                }
            } else {
                // Read-only images are selected only on IE11, because Chrome and Firefox were
                // already handled above.
                selectImageIfIe11(eventContext, element);
            }

            // Added last, so the order is diagram, resize, caption, view; a read-only attachment
            // image outside a read-only part yields just the view action.
            if (isAttachmentUrl(element) && checkIsImagePreviewActionEnabledForSelection(eventContext.getSelection())) {
                actions.add(new ViewAction(context, eventContext.getNodeReference(element), eventContext, model, null, eventContext.getSelection()));
            }
        }
        return actions;
    }

    private boolean checkIsImagePreviewActionEnabledForSelection(@NotNull CommonSelectionWithParts selection) {
        // A selection inside a read-only part hides the view action; any other selection type
        // allows it.
        return !(selection instanceof SelectionInsideReadOnlyPart);
    }

    /**
     * Flag passed to ResizeImageAction; it is false here, and subclasses can override it to change
     * that flag.
     */
    protected boolean addFitToWidthAction() {
        return false;
    }

    @Nullable
    protected ElementActionsProvider.ElementAction getDiagramAction(@NotNull final HtmlElement clientElement, @NotNull final CommonEventContextWithParts eventContext) {
        return null;
    }

    /**
     * Each of these three helpers sets the context's range to cover the whole image element, but
     * only on the browser it names.
     */
    private void selectImageIfChrome(@NotNull CommonEventContextWithParts eventContext, @NotNull HtmlElement element) {
        if (eventContext.getUiContext().browserType().isChrome()) {
            final HtmlRange range=HtmlRange.createForNode(element);
            eventContext.setHtmlRange(range);
        }
    }

    private void selectImageIfIe11(@NotNull CommonEventContextWithParts eventContext, @NotNull HtmlElement element) {
        if (eventContext.getUiContext().browserType().isIE11()) {
            final HtmlRange range=HtmlRange.createForNode(element);
            eventContext.setHtmlRange(range);
        }
    }

    private void selectImageIfFF(@NotNull CommonEventContextWithParts eventContext, @NotNull HtmlElement element) {
        if (eventContext.getUiContext().browserType().isFF()) {
            final HtmlRange range=HtmlRange.createForNode(element);
            eventContext.setHtmlRange(range);
        }
    }

    @Override
    protected void handleImageChanged(
            @NotNull final CommonEventContextWithParts eventContext,
            @NotNull final HtmlNode image) {

        // An image outside any part records no change and does not refresh the buttons.
        final CommonRichTextPart part = eventContext.getParts().getPartFor(image);
        if (part != null) {
            model.getChangesDetector().partContentWasChanged(part);
            model.updateSaveUndoRedoButtons();
        }
    }

    @Override
    protected boolean isEditable(@NotNull CommonEventContextWithParts eventContext, @NotNull HtmlElement element) {
        // The part lookup runs only when the base check passes, and both checks must hold.
        if (super.isEditable(eventContext, element) && isEditablePart(eventContext, element)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean isContentEditable(@Nullable HtmlElement element) {
        // A null element counts as editable here.
        if (element == null) {
            return true;
        }

        // selector is inherited; a matching ancestor makes the element non-editable unless that
        // ancestor is the body element itself.
        final HtmlNode nonEditableParent = element.findAncestor(selector);
        if (nonEditableParent != null && (!nonEditableParent.isElement() || !nonEditableParent.asElement().is().body())) {
            return false;
        }

        return true;
    }

    private boolean isEditablePart(@NotNull final CommonEventContextWithParts eventContext, @NotNull final HtmlElement element) {
        // An element with no part, or in a part that is not editable, is treated as read-only.
        final CommonRichTextPart part = eventContext.getParts().getPartFor(element);
        if (part != null && part.isEditable()) {
            return true;
        }

        return false;
    }
}
