/*
 * Builds the context-menu actions offered for an image inside a rich text editor. Nothing is
 * offered when the editor model is read-only or the element is not a resizable image. For editable
 * images it adds an edit action (only when the image src resolves to a diagram through one of the
 * editor's attachment managers), a resize action and a caption action. Any image whose src is an
 * attachment URL also gets a view action. On Chrome, asking for actions also selects the image,
 * and changes the actions make reach the editor model through handleImageChanged.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.DiagramActionProvider;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.rte.actions.RteDiagramActionProvider;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.ui.shared.diagrams.Diagram;
import com.cydevia.reina.web.js.widgets.editors.JSImageSizeDialogPage;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextImageActionProvider extends AbstractImageActionsProvider<RteEventContext> {

    public RichTextImageActionProvider(@NotNull ContextActionsManager contextActionsManager,
                                       @NotNull UiContext context,
                                       @NotNull RichTextEditor editor) {
        super(contextActionsManager, context);
        this.editor = editor;
    }

    /**
     * Editor whose read-only flag, attachment managers, undo-aware resizer and value sync back
     * every action built here.
     */
    @NotNull
    private final RichTextEditor editor;

    @Override
    @NotNull
    public StrictList<ElementAction> getActions(@NotNull RteEventContext eventContext, @NotNull HtmlElement element) {
        StrictList<ElementAction> result = new StrictListImpl<>();
        if (!editor.getModel().isReadOnly() && isResizableImage(element)) {
            // Editability is evaluated before the Chrome selection below changes the editor
            // selection.
            boolean editable = isEditable(eventContext, element);
            // This runs for every writable resizable image, editable or not, so on Chrome the
            // image becomes selected even when only the view action, or none, is returned.
            selectImageIfChrome(eventContext, element);
            if (editable) {
                // Only a ClientHtmlElement exposes the raw DOM element that the edit action and
                // the resizer work on.
                if (element instanceof ClientHtmlElement) {
                    ClientHtmlElement img = (ClientHtmlElement) element;
                    // getDiagram returns null when no attachment manager recognises the src; the
                    // edit action is then skipped but resize and caption are still added.
                    Diagram diagram = getDiagram(element.getAttribute().src(), editor.getAttachmentManagers());
                    HtmlNodeReference<HtmlElement, RteEventContext> reference = eventContext.getNodeReference(element);

                    if (diagram != null) {
                        DiagramActionProvider updateDiagramAction = new RteDiagramActionProvider(editor);
                        result.add(new EditImageAction(reference, img, diagram, context, updateDiagramAction));
                    }

                    JSImageSizeDialogPage.ImageResizer resizer = new RichTextImageResizerImpl(img.getElement(), editor);
                    result.add(new ResizeImageAction(context, resizer, false));

                    result.add(new RichTextAddCaptionAction(editor, eventContext.getNodeReference(element), eventContext, true));
                } else {
                    // Without a client DOM element no resizer can be built, so a FakeContextAction
                    // takes that slot and the caption action is still offered.
                    result.add(new FakeContextAction());

                    result.add(new RichTextAddCaptionAction(editor, eventContext.getNodeReference(element), eventContext, true));
                }
            }
            // This check sits outside the editable branch, so a non-editable image in a writable
            // editor can still be viewed.
            if (isAttachmentUrl(element)) {
                result.add(new ViewAction(context, eventContext.getNodeReference(element), eventContext, null, editor, null));
            }
        }
        return result;
    }

    /**
     * Asks each attachment manager, in the map's iteration order, to turn the src into a Diagram
     * and returns the first non-null one. For example, with two managers where only the second
     * recognises the URL, the first call yields null and the second call's diagram is returned. An
     * empty map or no match gives null.
     */
    @Nullable
    private Diagram getDiagram(@Nullable String imageSrc, @NotNull Map<ModelObjectReference, AttachmentsManager> entries) {
        for (Map.Entry<ModelObjectReference, AttachmentsManager> entry : entries.entrySet()) {
            final Diagram diagram = Diagram.fromImageUrl(context, imageSrc, entry.getValue(), entry.getKey());
            if (diagram != null) {
                return diagram;
            }
        }
        return null;
    }

    private void selectImageIfChrome(@NotNull RteEventContext eventContext, @NotNull HtmlElement element) {
        if (eventContext.getUiContext().browserType().isChrome()) {
            eventContext.setSelection(HtmlRange.createForNode(element));
        }
    }

    /**
     * The changed image node is not used; the editor is asked to copy its whole current value into
     * the model lazily.
     */
    @Override
    protected void handleImageChanged(@NotNull RteEventContext eventContext, @NotNull HtmlNode image) {
        editor.lazyCopyValueToModel();
    }
}
