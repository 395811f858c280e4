/*
 * Gives clipboard handlers a shared way to route pasted content through a hidden div in the
 * editor's document. createTemporaryContainer builds a 1px-high, overflow-hidden, absolutely
 * positioned div and attaches it while DOM modification events are suppressed. Subclasses keep the
 * div in the container field. moveHTMLFromContainerToSelectionAndCursorAfter copies that div's
 * HTML into the editor's current range and puts the caret where a marker span was inserted.
 * removeContainer later finds the div by its id and deletes it on a delayed timer, running a
 * second pass.
 */
package com.cydevia.portal.js.editors.richtext.clipboard;

import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.js.editors.richtext.RichTextDOMUtils;
import com.cydevia.portal.js.editors.richtext.clipboard.IClipboardEventHandlerProvider.IClipboardEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.Date;
import java.util.List;

public abstract class AbstractClipboardEventHandler implements IClipboardEventHandler {

    protected final JSRichTextEditor editor;
    /**
     * Set by subclasses, usually from createTemporaryContainer's return value; the move and cursor
     * methods read it, so it must be assigned before they run.
     */
    protected DivElement container;

    public AbstractClipboardEventHandler(JSRichTextEditor editor) {
        this.editor = editor;
    }

    /**
     * referenceNode is used only under IE and may be null; the new div is returned and is not
     * stored in the container field here.
     */
    protected DivElement createTemporaryContainer(Node referenceNode) {
        // Keeping the previous flag and restoring it in finally means a caller that already
        // suppressed events stays suppressed, and the flag is reset even if DOM calls throw.
        boolean oldValue = editor.ignoreDOMModificationEvents;
        try {
            editor.ignoreDOMModificationEvents = true;
            DivElement container = editor.getDocument().createDivElement();
            // The fixed id lets removeContainer2 find the div without the field; since lookup is
            // by id, each removal pass deletes at most one such div.
            container.setId("cydevia_editor_working_container");
            if (JSUtil.isMSIE) {
                container.setInnerHTML("<br id='tempContainerBr'>");
            }
            container.getStyle().setPosition(Position.ABSOLUTE);
            container.getStyle().setHeight(1, Unit.PX);
            container.getStyle().setWidth(JSUtil.isChrome ? 754 : 1, Unit.PX);
            container.getStyle().setOverflow(Overflow.HIDDEN);
            container.getStyle().setLeft(1, Unit.PX);
            BodyElement body = editor.getDocument().getBody();
            // in IE, append the temporary container close to the current selection
            if (JSUtil.isMSIE) {
                appendContainerCloseToReferenceNode(container, body, referenceNode);
            } else {
                body.appendChild(container);
            }
            return container;
        } finally {
            editor.ignoreDOMModificationEvents = oldValue;
        }
    }

    /**
     * Placement falls back in order: after the last selected top-level node, else after the
     * top-level ancestor of referenceNode, else at the end of body.
     */
    private void appendContainerCloseToReferenceNode(DivElement container, BodyElement body,
            Node referenceNode) {
        List<Node> selectedTopLevelNodes = editor.getSelectionHelper().getSelectedTopLevelNodes();
        if (selectedTopLevelNodes.size() > 0) {
            body.insertAfter(container, selectedTopLevelNodes.get(selectedTopLevelNodes.size() - 1));
        } else {
            if (referenceNode != null) {
                referenceNode = RichTextDOMUtils.getTopLevelParentNode(referenceNode);
                body.insertAfter(container, referenceNode);
            } else {
                body.appendChild(container);
            }
        }
    }

    /**
     * Returns without touching the selection when the container is empty or null, or when no valid
     * range exists.
     */
    protected void moveHTMLFromContainerToSelectionAndCursorAfter() {
        String innerHTML = container.getInnerHTML();
        if (innerHTML == null || innerHTML.isEmpty()) {
            return;
        }
        editor.restoreIESelection();
        final RangyRange validRange = editor.getValidRange(true);
        if (validRange != null) {
            // The millisecond timestamp suffix gives the marker span an id that differs from
            // markers of earlier pastes.
            final String spanId = "cydevia_cursor_position_" + new Date().getTime();
            // The marker is inserted through the range before the pasted HTML; the caret is later
            // collapsed at the marker's position.
            validRange.insertHTML("<span id=" + spanId + ">&nbsp;</span>");
            validRange.insertHTML(innerHTML);
            if (JSUtil.isMSIE) {
                // Under IE the caret move is deferred by a 1 ms timer instead of running inside
                // the current call.
                new CydeviaTimer() {
                    @Override
                    public void run() {
                        moveCursorBeforeSpan(spanId);
                    }
                }.schedule(1);
            } else {
                moveCursorBeforeSpan(spanId);
            }
        }
    }

    /**
     * Looks the span up in the container's owner document, which is the editor document. The range
     * is collapsed just before the span, so removing the span leaves the caret in its place.
     */
    private void moveCursorBeforeSpan(String spanId) {
        Element span = container.getOwnerDocument().getElementById(spanId);
        RangyRange cursorRange = editor.createRangyRange();
        cursorRange.setStartBefore(span);
        cursorRange.setEndBefore(span);
        editor.getRangySelection().setSingleRange(cursorRange);
        span.removeFromParent();
    }

    /**
     * Removal runs 500 ms later; with first true, removeContainer2 schedules one more pass, so the
     * last pass runs about a second after the call.
     */
    protected void removeContainer(final boolean first) {
        new CydeviaTimer() {
            @Override
            public void run() {
                removeContainer2(first);
            }
        }.schedule(500);
    }

    private void removeContainer2(final boolean first) {
        // Guards against the timer firing after the editor or its document is gone.
        if (editor == null || editor.getDocument() == null) {
            return;
        }
        try {
            Document document = editor.getDocument();
            final Element element = document
                    .getElementById("cydevia_editor_working_container");
            if (element != null) {
                // empty and remove the container
                boolean oldValue = editor.ignoreDOMModificationEvents;
                try {
                    editor.ignoreDOMModificationEvents = true;
                    // The div's content is cleared and it is detached while modification events
                    // are suppressed, so the editor does not react to this cleanup.
                    element.setInnerHTML("");
                    element.removeFromParent();
                } finally {
                    editor.ignoreDOMModificationEvents = oldValue;
                }
            }
            if (first) {
                removeContainer(false);
            }
        } catch (Exception e) {
            // ignored
        }
    }

}
