package com.cydevia.reina.web.js.util;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.HeadElement;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.ui.CellPanel;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.portal.js.widgets.ContextHelpIcon;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Clipboard support tool routines.
 */
public class ClipboardTool {

    /**
     * Help context name, in the context of which copy/paste calls are
     * performed.
     */
    private static final String HELP_CONTEXT_CLIPBOARD_ACCESS_RESTRICTION = "clipboardAccessRestrictions";

    private ClipboardTool() {
    }

    /**
     * Copy a plain text to the clipboard.
     * 
     * @param text
     *            text to copy
     */
    public static void copyTextToClipBoard(@NotNull String text) {
        copyToClipBoardInternal(text, null, null);
    }

    /**
     * Copy a plain text to the clipboard and call func when the dialog is
     * closed by user.
     * 
     * @param text
     *            text to copy
     * @param closeCallback
     *            action to perform when dialog is closed by user
     */
    public static void copyTextToClipBoard(@NotNull String text, @NotNull Runnable closeCallback) {
        copyToClipBoardInternal(text, null, closeCallback);
    }

    /**
     * Copy a plain text to the clipboard and execute close callback when the
     * dialog is closed by user.
     * 
     * @param plainText
     *            plain text
     * @param htmlText
     *            HTML text
     * @param closeCallback
     *            close callback
     */
    private static void copyToClipBoardInternal(@Nullable String plainText, @Nullable String htmlText,
            @Nullable final Runnable closeCallback) {
        // The dialog is shown only when direct copying reports failure.
        if (copyTextToClipBoardDirectlyInternal(plainText, htmlText)) {
            // successfully copied to clipboard
            // NOP
        } else {

            final ClipboardEventType action = ClipboardEventType.COPY;

            VerticalPanel container = new VerticalPanel();
            String message = Localization.getString("dialog.clipboardAction.useKeyboardAndCloseWindow.text",
                    action.getKeyboardShortcut());
            container.add(new HTML(message));

            addClipboardAccessNotAllowedWidget(container);

            FocusWidget textWidget = createTextWidget(plainText, htmlText);
            container.add(wrapInPaddingPanel(textWidget));

            final EasyDialog.Dialog dialog = EasyDialog.custom();
            // The dialog closes, and the close callback runs, only after the user copies from the
            // text widget; Cancel does neither.
            addCloseOnCopy(textWidget, "ClipboardTool_copyToClipBoardInternal", new Runnable() {
                @Override
                public void run() {
                    dialog.close();
                    if (closeCallback != null) {
                        closeCallback.run();
                    }
                }
            });

            dialog.title(Localization.getString("dialog.clipboardAction.title." + action.getTypeName())).widget(
                    container).button(Localization.getString("definition.cancel"), null, null, true).show();
            // Keeps the dialog above all other layers.
            dialog.setZIndex(Integer.MAX_VALUE);
            focusTextWidget(textWidget, null);
        }
    }

    /**
     * Add notify that clipboard access is not allowed and help icon.
     * 
     * @param container
     *            container, the message is added to
     */
    private static void addClipboardAccessNotAllowedWidget(@NotNull final CellPanel container) {
        String helpURL = ContextHelpIcon.getHelpLink(HELP_CONTEXT_CLIPBOARD_ACCESS_RESTRICTION);
        String helpLink = "<a style=\"text-decoration:underline;\" target=\"_blank\" href=\"" + helpURL + "\">?</a>";

        String html = Localization.getString("dialog.clipboardAction.notAllowedAdvice", helpLink);

        Widget advicePanel = wrapInPaddingPanel(new HTML(html));
        container.add(advicePanel);

        // Fixed width so the advice text wraps instead of widening the dialog.
        container.setCellWidth(advicePanel, "500px");
    }

    /**
     * Create text widget. Either a plain- or HTML text-based one, depending
     * whether {@code htmlText} is non-null (only one of them is allowed to be
     * non-null).
     * 
     * @param plainText
     *            plain text widget will contain
     * @param htmlText
     *            HTML text widget will contain
     * @return the widget
     */
    @NotNull
    private static FocusWidget createTextWidget(@Nullable String plainText, @Nullable String htmlText) {
        FocusWidget textWidget;
        // HTML wins when both are given; plain text goes into a text area.
        if (htmlText != null) {
            // create rich text area
            RichTextArea richTextArea = new RichTextArea();
            richTextArea.setStylePrimaryName("cydevia-CopyToClipBoardText");
            richTextArea.setHTML(htmlText);

            textWidget = richTextArea;
        } else {
            // create text area
            TextArea textArea = new TextArea();
            textArea.setStylePrimaryName("cydevia-CopyToClipBoardText");
            textArea.setText(plainText);

            textWidget = textArea;
        }
        return textWidget;
    }

    /**
     * Select text in the text widget and set focus on it.
     * 
     * @param textWidget
     *            text widget to focus
     * @param focusCallback
     *            action to perform after focus is set
     */
    private static void focusTextWidget(@NotNull final FocusWidget textWidget,
            @Nullable final IJSCallback focusCallback) {
        final boolean richText = textWidget instanceof RichTextArea;
        textWidget.addFocusHandler(new FocusHandler() {
            // Per-widget flag so the stylesheet link is appended only once despite repeated focus
            // events.
            private boolean styleAdded = false;

            @Override
            public void onFocus(FocusEvent event) {
                // select the whole content; rich text areas get enabled and
                // styled on the first focus
                if (richText) {
                    RichTextArea richTextArea = (RichTextArea) textWidget;
                    // The rich text area is enabled before selecting, as selection needs an
                    // editable area.
                    if (!richTextArea.isEnabled()) {
                        richTextArea.setEnabled(true);
                    }
                    if (!styleAdded) {
                        addStyleLink(richTextArea, "richtext.css");
                        styleAdded = true;
                    }
                    richTextArea.getFormatter().selectAll();
                } else {
                    TextArea textArea = (TextArea) textWidget;
                    textArea.selectAll();
                }
                if (focusCallback != null) {
                    focusCallback.callBack();
                }
            }
        });
        // The 100 ms delay and the true/false/true toggle make the focus handler fire in Firefox.
        if (JSUtil.isFF && richText) {
            // in Firefox the rich text area is focused with a delay, toggling
            // the focus to trigger the focus handler
            new CydeviaTimer() {
                @Override
                public void run() {
                    textWidget.setFocus(true);
                    textWidget.setFocus(false);
                    textWidget.setFocus(true);
                }
            }.schedule(100);
        } else {
            textWidget.setFocus(true);
        }
    }

    /**
     * Get HTML text (extract in the mark-up with wrapping tags) from RichText
     * widget.
     * 
     * @param textWidget
     *            RichText widget
     * @return HTML text
     */
    @NotNull
    private static String getHTMLText(@NotNull FocusWidget textWidget) {
        // Throws ClassCastException unless the widget is a RichTextArea.
        RichTextArea richTextArea = (RichTextArea) textWidget;
        return richTextArea.getHTML();
    }

    /**
     * Wrap the widget in extra panel with padding-top property.
     * 
     * @param widget
     *            widget to wrap
     * @return wrapping widget
     */
    @NotNull
    private static Widget wrapInPaddingPanel(@NotNull Widget widget) {
        SinglePanel panel = new SinglePanel(widget);
        panel.setPadding(20, 0, 0, 0);
        return panel;
    }

    /**
     * Adds the CSS file with the given name to a element within the RichText
     * editor object.
     * 
     * @param richTextArea
     *            widget
     * @param cssFileName
     *            the name of the style sheet to add to the editor object
     */
    private static void addStyleLink(@NotNull RichTextArea richTextArea, @NotNull String cssFileName) {
        Document contentDocument = getContentDocument(richTextArea.getElement());
        // Quietly skips styling when the editor's content document cannot be reached.
        if (contentDocument == null) {
            return;
        }
        // get the html head of the content document
        NodeList<Element> hd = contentDocument.getElementsByTagName("HEAD");
        if (hd != null && hd.getLength() > 0) {
            HeadElement head = (HeadElement) hd.getItem(0);

            // add the style CSS link element
            LinkElement styleLink = contentDocument.createLinkElement();
            styleLink.setType("text/css");
            styleLink.setRel("stylesheet");

            // The permutation name is appended to the URL so each build fetches its own
            // stylesheet.
            styleLink.setHref("/cydevia/ria/css/" + cssFileName + "?permutation="
                    + GWT.getPermutationStrongName());

            head.appendChild(styleLink);
        }
    }

    /**
     * Add a handler to the widget's element that runs the close callback once
     * copy was performed.
     * 
     * @param widget
     *            widget where the handler is added
     * @param clientName
     *            client name, to identify registered handlers
     * @param closeCallback
     *            action to perform when copy is performed
     */
    public static void addCloseOnCopy(@NotNull UIObject widget, @NotNull String clientName,
            @NotNull final Runnable closeCallback) {
        EventHandlerManager.setEventHandler(widget.getElement(), EventHandlerManager.ONCOPY,
                new EventHandlerManager.IEventHandler() {

                    @Override
                    public boolean handle(NativeEvent evt) {
                        new CydeviaTimer() {

                            @Override
                            public void run() {
                                closeCallback.run();
                            }
                        }.schedule(1);
                        return true;
                    }
                }, null, clientName);
    }

    /**
     * Open dialog notifying that the clipboard action (copy/paste/cut) could be
     * done using keyboard. The close button closes the dialog.
     * 
     * @param type
     *            clipboard operation were notification is required
     * @param closeCallback
     *            callback to call when the dialog is closed
     */
    public static void openDialogCloseWindowAndUseKeyboard(@NotNull final ClipboardEventType type,
            @NotNull final IJSCallback closeCallback) {
        VerticalPanel dialogContent = new VerticalPanel();

        String message = Localization.getString("dialog.clipboardAction.closeWindowAndUseKeyboard.text",
                type.getKeyboardShortcut());
        dialogContent.add(new HTML(message));

        addClipboardAccessNotAllowedWidget(dialogContent);

        EasyDialog.custom().setCloseOnEscape(true)
        .title(Localization.getString("dialog.clipboardAction.title." + type.getTypeName())).widget(
                dialogContent).button(Localization.getString("definition.close"), null, null, true).onClose(
                        closeCallback).show();
    }

    /**
     * Try copy a plain text to the clipboard without any dialogs.
     * 
     * @param plainText
     *            plain text
     * @param htmlText
     *            HTML text
     * @return {@code true} if the copy operates were permitted
     */
    public static boolean copyTextToClipBoardDirectly(@Nullable String plainText, @Nullable String htmlText) {
        return copyTextToClipBoardDirectlyInternal(plainText, htmlText);
    }

    /**
     * Open a warning dialog notifying that the clipboard action is not
     * allowed.
     */
    public static void openActionNotAllowedDialog() {
        EasyDialog.custom().title(Localization.getString("definition.warning")).text(
                Localization.getString("dialog.clipboardAction.notAllowed")).button(
                        Localization.getString("definition.ok"), null, null, true).show();
    }

    /**
     * Try to paste from the clipboard using a dialog notifying user that he is
     * able to paste from keyboard.
     * 
     * @param callback
     *            callback to call with HTML text that is to be pasted
     */
    public static void openPasteDialog(@Nullable final IClipboardCallback callback) {
        final ClipboardEventType action = ClipboardEventType.PASTE;

        VerticalPanel container = new VerticalPanel();
        String message = Localization.getString("dialog.clipboardAction.useKeyboardAndCloseWindow.text",
                action.getKeyboardShortcut());
        container.add(new HTML(message));

        addClipboardAccessNotAllowedWidget(container);

        // An empty HTML string, not null, forces a rich text area, so the cast holds.
        final RichTextArea textWidget = (RichTextArea) createTextWidget(null, "");
        container.add(wrapInPaddingPanel(textWidget));

        final EasyDialog.Dialog dialog = EasyDialog.custom();

        dialog.title(Localization.getString("dialog.clipboardAction.title." + action.getTypeName())).widget(
                container).buttonGreen(Localization.getString("definition.ok"), null, new IJSCallback() {
                    @Override
                    public void callBack() {
                        // Pasting may finish through OK or through the paste event handler; each
                        // route closes the dialog.
                        doPaste(callback, textWidget, dialog);
                    }
                }, false).button(Localization.getString("definition.cancel"), null, null, true).show();

        focusTextWidget(textWidget, new IJSCallback() {
            @Override
            public void callBack() {
                // Set up inside the focus callback because the content document of the editor
                // frame exists only once it is live.
                Document contentDocument = getContentDocument(textWidget.getElement());
                if (contentDocument == null) {
                    return;
                }
                // now add an onPaste listener to the document
                EventHandlerManager.setEventHandler(contentDocument.getBody(), EventHandlerManager.ONPASTE,
                        new EventHandlerManager.IEventHandler() {
                            @Override
                            public boolean handle(NativeEvent evt) {
                                new CydeviaTimer() {
                                    @Override
                                    public void run() {
                                        doPaste(callback, textWidget, dialog);
                                    }
                                }.schedule(1);
                                return true;
                            }
                        }, null, "ClipboardTool_openPasteDialog");
            }
        });
    }

    static void doPaste(@Nullable IClipboardCallback callback, @NotNull RichTextArea textWidget,
            @NotNull EasyDialog.Dialog dialog) {
        // The HTML is read before the dialog closes so the widget content is still present.
        String htmlText = getHTMLText(textWidget);
        dialog.close();
        if (callback != null) {
            callback.callback(htmlText);
        }
    }

    @Nullable
    static native Document getContentDocument(@NotNull Element richTextEditorElement)/*-{
        var ret = null;
    
        if (richTextEditorElement != null) {
            if ($wnd.top.document.selection) {
                // get the content document and append the link
                var fr = $wnd.top.document.getElementById(richTextEditorElement.id + ".contentEditor");
                if (fr && fr.contentWindow) {
                    ret = fr.contentWindow.document;
                }
            } else {
                ret = richTextEditorElement.firstChild.contentDocument;
            }
        }
        return ret;
    }-*/;

    /**
     * Callback interface for paste operation.
     */
    public interface IClipboardCallback {
        /**
         * Invoked after paste is performed.
         * 
         * @param htmlText
         *            HTML text that is to paste
         */
        void callback(@NotNull String htmlText);
    }

    /**
     * The result comes from execCommand("copy"): on an off-screen copy of the HTML when HTML is
     * given, else on the element with id ErsatzClipboardInput_Input.
     */
    private static native boolean copyTextToClipBoardDirectlyInternal(@Nullable String plainText,
            @Nullable String htmlText)/*-{
        function appendHTMLToSelection(htmlText, doc) {
            if ($wnd.top.document.selection) {
                return appendHTMLToBodyIE(htmlText, doc);
            }
            var sel = doc.getSelection();

            // create a div for the html document I want to copy
            var div = doc.createElement("div");
            div.innerHTML = htmlText;

            sel.removeAllRanges();

            div.style.position = 'absolute';
            div.style.left = '-500px';
            doc.body.appendChild(div);

            var range2 = doc.createRange();
            range2.selectNodeContents(div);
            sel.addRange(range2);

            var copied = doc.execCommand("copy", false, null);
            doc.body.removeChild(div);
            return copied;
        }

        function appendHTMLToBodyIE(htmlText, doc) {
            var htmlTemp = '<html><head></head><body>' + htmlText + '</body></html>';
            obj = win.open("about:blank", "elem", "width=500px,height=500px");
            doc = obj.document;
            doc.write(htmlTemp);
            doc.close();
            doc.focus();
            return true;
        }

        var ret = false;
        if (htmlText != null) {
            ret = appendHTMLToSelection(htmlText, $doc);
        } else if (plainText != null) {
            if ($doc.selection) {
                return appendHTMLToBodyIE(plainText, $doc);
            }
            $wnd.top.document.getElementById("ErsatzClipboardInput_Input").value = plainText;
            ret = $wnd.top.document.execCommand("copy", false, null);
        } else {
            // don't set any value
            $wnd.top.document.getElementById("ErsatzClipboardInput_Input").value = "";
            ret = $wnd.top.document.execCommand("copy", false, null);
        }
        return ret;
    }-*/;

    /**
     * Try paste a plain text from the clipboard without any dialogs.
     * 
     * @return non-{@code null} plain from the clipboard or {@code null}
     *         otherwise
     */
    @Nullable
    public static native String getTextFromClipboardDirectly()/*-{
        var content;
        // cannot use $wnd.top.document.getElementById("ErsatzClipboardInput_Input") directly as text holder,
        // because Google Chrome does not paste to <input> or <textarea>, if it's a child of <iframe>
        var holder = $doc.getElementById("ClipBoardInput_Input");
        if (holder)
        {
            holder.innerHTML = "";
            content = $wnd.top.document.execCommand("paste", true, null) ? holder.textContent : null;
        }
        else
        {
            var helpContextWindow = $wnd.top.UrlUtils.getEmbeddedPageWindow("HelpContext");
            var helpContextDocument =  helpContextWindow.document;
            helpContextDocument.getElementById("ClipBoardInput_Input").innerHTML = "";            
            content = $wnd.top.document.execCommand("paste", true, null) ? helpContextDocument.getElementById("ClipBoardInput_Input").textContent : null;
        }

        return content;
    }-*/;
}
