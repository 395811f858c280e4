package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.gwt.RangyRange;

import java.util.List;
import java.util.Set;

/**
 * Selection and cursor helper of the rich text editor; browser specific implementations place the
 * cursor and measure it.
 */
public interface IRichTextEditorHelper {

    /**
     * Where the cursor is drawn inside the editor's frame, in pixels.
     */
    class CursorPosition {
        /**
         * Top and bottom bound the cursor vertically; left is its horizontal position.
         */
        public final int top;
        public final int bottom;
        public final int left;

        public CursorPosition(int top, int bottom, int left) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
        }
    }

    /**
     * The top level nodes (children of the editor's body) that the selection touches.
     */
    List<Node> getSelectedTopLevelNodes();

    Set<EditorNodeKind> getSelectedTopLevelNodeKinds();

    /**
     * The node just after the cursor, or just before it when going backwards.
     */
    Node getNodeNextToCursor(boolean backwards);

    RangyRange moveCursorAfterNode(Node node);

    RangyRange moveCursorBeforeNode(Node node);

    /**
     * Places the cursor at the start or end of the element's content.
     */
    RangyRange moveCursorToElement(Element element, boolean start);

    /**
     * Same as moveCursorToElement(Element, boolean), with backOneCharIE passed on to the browser
     * specific implementation.
     */
    RangyRange moveCursorToElement(Element element, boolean start, boolean backOneCharIE);

    RangyRange moveCursorAfterCurrentWord(RangyRange currentRange);

    /**
     * Whether the selection is a collapsed cursor rather than a range of content.
     */
    boolean isSelectionOnlyCursor();

    boolean isIEControlSelection();

    Node getSelectionParentNode();

    void selectElementContent(Element element);

    boolean isValidRange(RangyRange range);

    /**
     * Restores the range only when isValidRange accepts it; otherwise the selection stays as it
     * is.
     */
    void restoreRangeIfValid(RangyRange range);

    /**
     * Where the cursor is, or null when the selection is not a cursor.
     */
    CursorPosition getCursorPosition();

    String getSelectionPlainText();
}
