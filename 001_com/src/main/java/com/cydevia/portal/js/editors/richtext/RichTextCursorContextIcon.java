package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLPopupContainer;
import com.cydevia.reina.web.js.widgets.JSPopupButton;

/**
 * This is abstract class that allows to show icons near the cursor while it is not moves.
 * This contextual button actually should have some functional to be rendered so this
 * base class defines basic functionality needed to show, hide and switch context icons.
 */
public abstract class RichTextCursorContextIcon {

    private static CssBundle CSSB;

    protected JSRichTextEditor editor;
    protected JSPopupButton popupButton;
    protected HTMLPopupContainer popupContainer;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public RichTextCursorContextIcon(JSRichTextEditor editor) {
        this.editor = editor;
    }

    /**
     * Method shows context icon at the current cursor position.
     */
    public void show() {
        show(editor.getSelectionHelper().getCursorPosition());
    }

    /**
     * Does nothing when there is no cursor position or no frame; otherwise it rebuilds the
     * container and icon on every call.
     */
    public void show(IRichTextEditorHelper.CursorPosition cursorPosition) {
        Element frameElement = editor.getFrameElement();
        if (cursorPosition != null && frameElement != null) {
            createPopupContainer(cursorPosition, frameElement);
            createPopupIcon();

            IHTMLJsBuilder builder = new HTMLBuilder();
            popupButton.render(builder);
            popupContainer.setHTMLContent(builder.toString());
            popupContainer.show(null);

            // Records this icon on the editor as the current cursor action.
            editor.setCurrentCursorAction(this);
        }
    }

    protected abstract void createPopupIcon();

    private void createPopupContainer(IRichTextEditorHelper.CursorPosition cursorPosition, Element frameElement) {
        popupContainer = new HTMLPopupContainer();
        popupContainer.setCssClass(css().Container());
        editor.registerChild(popupContainer);
        popupContainer.setHeight(20);
        popupContainer.setWidth(30);
        // Frame-relative cursor coordinates become page coordinates, offset 7 pixels down and 1 to
        // the right. For example, a frame top of 100 and a cursor top of 40 give 147.
        popupContainer.setTop(frameElement.getAbsoluteTop() + cursorPosition.top + 7);
        popupContainer.setLeft(frameElement.getAbsoluteLeft() + cursorPosition.left + 1);
    }

    /**
     * Method hides context icon.
     */
    public void hide() {
        // Checks only popupButton, so a subclass must assign it in createPopupIcon or hide does
        // nothing.
        if (popupButton != null) {
            popupButton.hide();
            popupContainer.hide();

            editor.unRegisterChild(popupButton);
            editor.unRegisterChild(popupContainer);
        }
    }

    protected interface CssBundle extends ClientBundle {
        @Source("RichTextCursorContextIcon.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        public String Container();
    }
}
