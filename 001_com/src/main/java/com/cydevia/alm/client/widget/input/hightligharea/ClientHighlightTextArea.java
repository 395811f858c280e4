/*
 * Wraps a CodeMirror editor inside a GWT SimplePanel and exposes it through the shared
 * highlight-text-area interface. Both constructors create the editor in the panel and then
 * register the full-screen shortcuts. The first constructor builds its config from a mime type and
 * optional extra tags. setValue records a baseline that hasChanges later compares against.
 * hasValidationErrors scans the rendered scroller DOM for elements with the "cm-error" class.
 * Read-only ranges are wrapped in ClientTextMarker, so getText can take the text that lies between
 * two such marked ranges.
 */
package com.cydevia.alm.client.widget.input.hightligharea;

import com.google.codemirror2_gwt.client.CodeMirrorConfig;
import com.google.codemirror2_gwt.client.CodeMirrorWrapper;
import com.google.codemirror2_gwt.client.Cursor;
import com.google.codemirror2_gwt.client.MarkerOptions;
import com.google.codemirror2_gwt.client.TextMark;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedHighlightTextArea;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedInterval;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedTextMarker;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientHighlightTextArea extends AbstractClientWidget<SharedHighlightTextArea> implements SharedHighlightTextArea, ClientWidget<SharedHighlightTextArea> {

    /**
     * Set by createCodeMirrorEditor in both constructors, so every other method assumes it is
     * non-null.
     */
    private CodeMirrorWrapper codeMirror;
    private SimplePanel widget;
    /**
     * Null until the first setValue; after that it holds the editor text as read back, which is
     * the baseline for hasChanges.
     */
    @Nullable
    private String initValue;

    public ClientHighlightTextArea(@Nullable String mimeType, @Nullable String extraTags) {
        // Non-null extraTags select the XML-hint builder; when mimeType is null the mode falls
        // back to "xml".
        CodeMirrorConfig config = extraTags != null ? CodeMirrorConfig.makeBuilderForXMLHint(extraTags) : CodeMirrorConfig.makeBuilder();
        setDefaultValues(config);
        config.setMode(mimeType != null ? mimeType : "xml");

        createCodeMirrorEditor(config);

        addFullScreenHandlers();
    }

    /**
     * Uses the given config as is, without applying setDefaultValues; callers who want those
     * defaults can start from createDefaultConfig.
     */
    public ClientHighlightTextArea(@NotNull CodeMirrorConfig editorConfig) {
        createCodeMirrorEditor(editorConfig);
        addFullScreenHandlers();
    }

    private void createCodeMirrorEditor(@NotNull CodeMirrorConfig editorConfig) {
        widget = new SimplePanel();
        codeMirror = CodeMirrorWrapper.createEditor(widget.getElement(), editorConfig);

        // The refresh is deferred by a one-millisecond timer instead of being called directly, so
        // CodeMirror recomputes its layout only after the current code has returned.
        new CydeviaTimer() {
            @Override
            public void run() {
                codeMirror.refresh();
            }
        }.schedule(1);
    }

    private void addFullScreenHandlers() {
        // On Mac the full-screen shortcut is Cmd-Ctrl-F, elsewhere F11. Esc removes the same CSS
        // class that switchToFullScreen adds, and both paths refresh so CodeMirror re-measures the
        // new size.
        boolean isMacOS = ClientUiContext.getInstance().browserProxy().isMac();
        codeMirror.addShortcut(isMacOS ? "Cmd-Ctrl-F" : "F11", new Command() {
            @Override
            public void execute() {
                switchToFullScreen();
            }
        });
        codeMirror.addShortcut("Esc", new Command() {
            @Override
            public void execute() {
                codeMirror.getWrapperElement().removeClassName("cydevia-HighlightTextArea-fullscreen");
                codeMirror.refresh();
            }
        });
    }

    @NotNull
    public static CodeMirrorConfig createDefaultConfig() {
        CodeMirrorConfig config = CodeMirrorConfig.makeBuilder();
        setDefaultValues(config);
        return config;
    }

    private static void setDefaultValues(@NotNull CodeMirrorConfig config) {
        config.setMatchBrackets(true);
        config.setShowLineNumbers(true);
        config.setStyleActiveLine(true);
        config.setSmartIndent(false);
    }

    @Override
    @NotNull
    public SharedHighlightTextArea setValue(@Nullable String valueText) {
        codeMirror.setValue(StringUtils.getNotNull(valueText));
        // The baseline is read back from the editor instead of taken from the argument, so it
        // matches what getValue later returns for the same content.
        initValue = codeMirror.getValue();
        return this;
    }

    @Override
    @NotNull
    public String getValue() {
        return codeMirror.getValue();
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return widget;
    }

    @Override
    @NotNull
    public SharedHighlightTextArea focus() {
        codeMirror.focus();
        return this;
    }

    @Override
    @NotNull
    public SharedHighlightTextArea setHeight(@Nullable Integer heightPx) {
        // Width is left null and only the height is passed as a string; for example 300 becomes
        // "300".
        codeMirror.setSize(null, heightPx + "");
        return this;
    }

    @Override
    public boolean hasValidationErrors() {
        // A one-element array lets the anonymous visitor record a result, since the local
        // variables it captures must be effectively final.
        final boolean[] result = new boolean[1];

        CydeviaGWTUtil.visitDOMElements(codeMirror.getScrollerElement(), new CydeviaGWTUtil.DefaultDOMVisitor() {
            @Override
            public boolean visit(Node node) {
                if (Element.is(node)) {
                    Element element = Element.as(node);
                    if (element.getClassName() != null && element.getClassName().contains("cm-error")) {
                        // The visitor returns false on the first element whose class contains
                        // "cm-error" and true for every other node.
                        result[0] = true;
                        return false;
                    }
                }
                return true;
            }
        });

        return result[0];
    }

    @Override
    public boolean hasChanges() {
        // Both the stored initial value and the editor text are trimmed, so trailing or leading
        // whitespace alone does not count as a change.
        if (initValue != null) {
            // Trims the stored baseline in place, so repeated calls compare against the same
            // trimmed text.
            initValue = initValue.trim();
        }
        return !StringUtils.areEqual(initValue, codeMirror.getValue().trim());
    }

    @Override
    @NotNull
    public SharedHighlightTextArea setChangeHandler(@NotNull final Runnable handler) {
        setChangeHandlerImpl(codeMirror, handler);
        return this;
    }

    @Override
    @NotNull
    public SharedHighlightTextArea setBlurHandler(@NotNull Runnable handler) {
        setBlurHandlerImpl(codeMirror, handler);
        return this;
    }

    @Override
    @NotNull
    public SharedHighlightTextArea setKeyHandler(@NotNull String keys, @NotNull final Runnable handler) {
        codeMirror.addShortcut(keys, new Command() {
            @Override
            public void execute() {
                handler.run();
            }
        });
        return this;
    }

    /**
     * JSNI: registers a CodeMirror "change" listener that calls handler.run() on each change event
     * and ignores the event arguments. Each call adds another listener, and nothing here removes
     * earlier ones.
     */
    private native void setChangeHandlerImpl(@NotNull CodeMirrorWrapper codeMirror, @NotNull Runnable handler) /*-{
        var changeEventHandler = function (inst, changes) {
            handler.@java.lang.Runnable::run()();
        }
        codeMirror.on("change", changeEventHandler);
    }-*/;

    /**
     * Same pattern as setChangeHandlerImpl, but for the "blur" event.
     */
    private native void setBlurHandlerImpl(@NotNull CodeMirrorWrapper codeMirror, @NotNull Runnable handler) /*-{
        var blurEventHandler = function (inst, changes) {
            handler.@java.lang.Runnable::run()();
        }
        codeMirror.on("blur", blurEventHandler);
    }-*/;

    /**
     * Scrolls the document's current cursor into view and then gives the editor focus.
     */
    private native void scrollToCursorImpl(@NotNull CodeMirrorWrapper codeMirror) /*-{
        var cursor = codeMirror.doc.getCursor();
        codeMirror.scrollIntoView(cursor);
        codeMirror.focus();
    }-*/;

    @Override
    public void scrollToCursor() {
        scrollToCursorImpl(codeMirror);
    }

    @Override
    public int getLineCount() {
        return codeMirror.getLineCount();
    }

    @Override
    public void refresh() {
        codeMirror.refresh();
    }

    @Override
    public void switchToFullScreen() {
        // The CSS class drives the full-screen layout; refresh lets CodeMirror adapt to the new
        // size, and focus lets the Esc shortcut reach the editor.
        codeMirror.getWrapperElement().addClassName("cydevia-HighlightTextArea-fullscreen");
        codeMirror.refresh();
        focus();
    }

    @NotNull
    public TextMark markText(int fromLine, int fromPosition, int toLine, int toPosition, @NotNull MarkerOptions options) {
        return codeMirror.markText(Cursor.makeCursor(fromLine, fromPosition), Cursor.makeCursor(toLine, toPosition), options);
    }

    @Override
    @NotNull
    public SharedTextMarker markAsReadOnlyText(int fromLine, int fromPosition, int toLine, int toPosition, @NotNull String cssClassName) {
        boolean in = fromLine == 0 && fromPosition == 0;
        MarkerOptions options = MarkerOptions.create(in, true, true, cssClassName);
        TextMark textMark = codeMirror.markText(Cursor.makeCursor(fromLine, fromPosition), Cursor.makeCursor(toLine, toPosition), options);
        return new ClientTextMarker(textMark);
    }

    @Override
    @NotNull
    public String getText(@Nullable SharedTextMarker from, @Nullable SharedTextMarker to) {
        // The range defaults to the start of the document and to (lineCount, 0). A marker that is
        // still found narrows it: text starts at the end of the from-mark and stops at the start
        // of the to-mark. For example, a from-mark ending at (2,5) and a to-mark starting at (7,0)
        // return the text between those two cursors. A marker whose find() returns null leaves
        // that end at its default.
        Cursor fromCursor = Cursor.makeCursor(0, 0);
        if(from != null) {
            SharedInterval sharedInterval = from.find();
            if(sharedInterval != null) {
                fromCursor = Cursor.makeCursor(sharedInterval.to().lineNumber(), sharedInterval.to().position());
            }
        }
        Cursor toCursor = Cursor.makeCursor(codeMirror.getLineCount(), 0);
        if(to != null) {
            SharedInterval sharedInterval = to.find();
            if(sharedInterval != null) {
                toCursor = Cursor.makeCursor(sharedInterval.from().lineNumber(), sharedInterval.from().position());
            }
        }
        Cursor fFrom = fromCursor;
        Cursor tTo = toCursor;
        return codeMirror.getRange(fFrom, tTo);
    }
}
