/*
 * Holds two final boundary points, each a container and an offset, describing an HTML selection.
 * It offers static and Builder factories, set-style operations and boundary adjustment. Ordering
 * goes through HtmlRangePoint's compare, isBefore and isAfter; start may follow end, and intersect
 * normalizes before comparing. Heavier work is handed off: analyze returns an HtmlRangeAnalyzer,
 * execute an HtmlRangeExecutor, and the shrink and extend methods pass this range to
 * HtmlRangeShrinker or HtmlRangeExtender.
 */
package com.cydevia.alm.shared.html.selection;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlRange {
        
    @NotNull
    private final HtmlRangePoint start;
    @NotNull
    private final HtmlRangePoint end;
    
    public HtmlRange(@NotNull HtmlNode startContainer, int startOffset, @NotNull HtmlNode endContainer, int endOffset) {
        super();
        this.start = new HtmlRangePoint(startContainer, startOffset);
        this.end = new HtmlRangePoint(endContainer, endOffset);
    }
    
    public HtmlRange(@NotNull HtmlRangePoint start, @NotNull HtmlRangePoint end) {
        super();
        this.start = start;
        this.end = end;
    }

    /**
     * These static entry points fix the start point and return a Builder whose methods choose the
     * end, so HtmlRange.before(a).after(b) runs from just before a to just after b.
     */
    @NotNull
    public static Builder atPoint(@NotNull HtmlRangePoint startPoint) {
        return new Builder(startPoint);
    }

    @NotNull
    public static Builder startOf(@NotNull HtmlNode startNode) {
        return new Builder(HtmlRangePoint.createAtStart(startNode));
    }
    
    @NotNull
    public static Builder endOf(@NotNull HtmlNode startNode) {
        return new Builder(HtmlRangePoint.createAtEnd(startNode));
    }
    
    @NotNull
    public static Builder before(@NotNull HtmlNode startNode) {
        return new Builder(HtmlRangePoint.createBefore(startNode));
    }
    
    @NotNull
    public static Builder after(@NotNull HtmlNode startNode) {
        return new Builder(HtmlRangePoint.createAfter(startNode));
    }
    
    @NotNull
    public static HtmlRange createForNode(@NotNull HtmlNode node) {
        return HtmlRange.before(node).after(node);
    }
    
    /**
     * The node itself is both container and the span runs from offset 0 to getMaxOffset. Unlike
     * createForNode, the boundaries lie inside the node rather than around it.
     */
    @NotNull
    public static HtmlRange createForNodeContents(@NotNull HtmlNode node) {
        return new HtmlRange(node, 0, node, node.getMaxOffset());
    }
    
    @NotNull
    public static HtmlRange createBeforeNode(@NotNull HtmlNode node) {
        HtmlRangePoint point = HtmlRangePoint.createBefore(node);
        return point.toRange();
    }
    
    @NotNull
    public static HtmlRange createAfterNode(@NotNull HtmlNode node) {
        HtmlRangePoint point = HtmlRangePoint.createAfter(node);
        return point.toRange();
    }
    
    // GETTERS

    @NotNull
    public HtmlRangePoint getStart() {
        return start;
    }

    @NotNull
    public HtmlRangePoint getEnd() {
        return end;
    }

    
    // OPERATIONS
    
    @NotNull
    public HtmlRangeAnalyzer analyze() {
        return new HtmlRangeAnalyzer(this);
    }
    
    @NotNull
    public HtmlRangeExecutor execute() {
        return new HtmlRangeExecutor(this);
    }
    
    /**
     * Uses point equality, so a reversed range with distinct points is never collapsed.
     */
    public boolean isCollapsed() {
        return start.equals(end);
    }
    
    /**
     * Returns a new range with both ends at the chosen point and leaves this one unchanged.
     */
    @NotNull
    public HtmlRange collapse(boolean toStart) {
        HtmlRangePoint point = toStart ? start : end;
        return new HtmlRange(point, point);
    }
    
    /**
     * Takes the earlier start and the later end without normalizing, so both ranges are expected
     * to have start not after end. On a tie, other's point is chosen.
     */
    public HtmlRange union(@NotNull HtmlRange other) {
        return new HtmlRange(
                  start.isBefore(other.start) ? start : other.getStart(),
                  end.isAfter(other.end) ? end : other.end);        
    }
    
    /**
     * Normalizes both ranges, then pairs the later start with the earlier end; null means that
     * start falls after that end. Example in one text node: [2,8] and [5,12] give [5,8], and [2,4]
     * and [5,9] give null. Touching ranges [2,5] and [5,9] give the collapsed [5,5], which still
     * counts as an intersection.
     */
    @Nullable
    public HtmlRange intersect(@NotNull HtmlRange other) {
        HtmlRange normalized = getNormalized();
        other = other.getNormalized();
        
        HtmlRangePoint resultStart = normalized.start.isAfter(other.start) ? normalized.start : other.start;
        HtmlRangePoint resultEnd = normalized.end.isBefore(other.end) ? normalized.end : other.end;
        
        HtmlRange range = new HtmlRange(resultStart, resultEnd);
        return range.isNormalized() ? range : null; // return null if is not valid
    }

    public boolean intersects(@NotNull HtmlRange other) {
        return intersect(other) != null ? true : false;
    }
    
    /**
     * Returns this same instance when already ordered, otherwise a new range with the points
     * swapped, so the result never has start after end.
     */
    @NotNull
    public HtmlRange getNormalized() {
        if (isNormalized()) {
            return this;
        }
        return new HtmlRange(end, start);
    }
    
    /**
     * A collapsed range, where compare gives SAME, counts as normalized.
     */
    public boolean isNormalized() {
        return start.compare(end) != CompareResult.AFTER ? true : false;
    }
    
    public boolean isValid(@NotNull HtmlNode rootNode) {
        return start.isValid(rootNode) && end.isValid(rootNode) ? true : false; 
    }
    
    // Object methods.
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + start.hashCode();
        result = prime * result + end.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        HtmlRange other = (HtmlRange) obj;
        if (start.equals(other.start) && end.equals(other.end)) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        if (start.equals(end)) {
            return "HtmlRange [collapsed: " + start + "]";
        }

        // Only in GWT client development mode does it clone the contents through execute() and
        // append their formatted HTML or text. Collapsed ranges return earlier and skip this.
        if (GWT.isClient() && GWT.isProdMode() == false) {  
            ReadOnlyStrictList<HtmlNode> cloned = execute().cloneContents();
            StringBuilder builder = new StringBuilder();
            for (HtmlNode node: cloned) {
                if (node.isElement()) {
                    builder.append(HtmlUtils.formatForLogging(node.asElement().getOuterHtml()));
                } else {
                    builder.append(HtmlUtils.formatForLogging(node.asText().getData()));
                }
            }
            return "HtmlRange [start: " + start + ", end: " + end + " innerHtml: " + builder.toString() + "]";
        }
        
        return "HtmlRange [start: " + start + ", end: " + end + "]";
    }

    public void print(@NotNull StringBuilder sb,  boolean withParams) {
        sb.append("start: [");
        getStart().print(sb, withParams);
        
        sb.append("], end: [");
        getEnd().print(sb, withParams);
        sb.append("]");
    }
    
    /**
     * HtmlRangeShrinker picks the new boundaries and asks isTargetNode which nodes count. Here,
     * any text node with at least one character counts, including spaces only, as do cell and
     * inline macro elements.
     */
    @NotNull
    public HtmlRange shrinkBoundariesToText() {
        return new HtmlRangeShrinker(this) {

            @Override
            protected boolean isTargetNode(@NotNull HtmlNode node) {
                if (    (node.isText() && !node.asText().getData().isEmpty())
                     || CellUtils.isCellElement(node) 
                     || HtmlUtils.isInlineMacroElement(node)) {
                    return true;
                } 

                return false;
            }
        }.shrink();
    }
    
    public HtmlRange shrinkBoundariesToContent(final boolean includeBrs, final boolean includeCellContainers) {
        return new HtmlRangeShrinker(this) {

            @Override
            protected boolean isTargetNode(@NotNull HtmlNode node) {
                // String.trim drops spaces and control characters but not the non-breaking space,
                // so text of only spaces is skipped while text of only a non-breaking space
                // counts. Images, inline macros and cells always count; br elements and cell
                // containers count only when their flags are set.
                if (    (node.isText() && !node.asText().getData().trim().isEmpty())
                     || node.is().img()
                     || HtmlUtils.isInlineMacroElement(node) 
                     || CellUtils.isCellElement(node)
                     || (includeBrs && node.is().br())
                     || (includeCellContainers && CellUtils.isCellContainerElement(node))) {
                    return true;
                } 

                return false;
            }
            
            @Override
            @NotNull
            protected ModelNodeSelector<HtmlNode> getLeafSelector() {
                // Switching the leaf selector with includeCellContainers keeps the shrinker's walk
                // in line with the target test above.
                return includeCellContainers ? leafSelectorWithCellContainers : leafSelector;
            }
            
        }.shrink();
    }
    
    @NotNull
    public HtmlRange extendBoundaries() {
        return new HtmlRangeExtender(this).extend();
    }
    
    /**
     * Method returns a new collapsed HtmlRange with the end position shifted to the right to the end of current word.<br/>
     * If a range is started in a middle of a word i.e. 'Markd|own'
     * then returned range will be 'Markdown|'.<br/> If a range is
     * started before a word i.e. 'XML |Java' then returned range will
     * be 'XML |Java'. If a range is started after a word i.e. 'Java|
     * XML' then returned range will be 'Java| XML'. 
     */
    @NotNull
    public HtmlRange moveCursorAfterCurrentWord() {
        HtmlNode container = getEnd().getContainer();
        if (container.isText()) {
            String text = container.asText().getData();
            int offset = getEnd().getOffset();
            
            // The cursor advances only when a non-space character precedes it, that is, inside or
            // at the end of a word. Example: 'Markd|own' has offset 5 after 'd', so the loop
            // passes 'o', 'w' and 'n' to offset 8, the text length, and stops.
            if (offset > 0 && text.length() > 0 && !isSpaceAt(text, offset - 1)) {
                while (offset < text.length() && !isSpaceAt(text, offset ) ) offset++;
            }
            
            return new HtmlRange(container, offset, container, offset);
        }  else {
            // For a non-text end container no word is looked for; the result is just the end
            // point, collapsed.
            return collapse(false);
        }
    }
    
    /**
     * Only the plain space and the non-breaking space separate words; tabs, newlines and
     * punctuation count as word characters. Callers keep offset inside the text.
     */
    private boolean isSpaceAt(@NotNull String text, int offset) {
        char ch = text.charAt(offset);
        if (ch != ' ' && ch != '\u00A0') {  // \u00A0 is &nbsp;
            return false;
        }
        return true;
    }
    
    /**
     * Holds the start chosen by HtmlRange's static factories; each method supplies the end. No
     * ordering check is made, so the result may have its end before its start.
     */
    public static class Builder {
        @NotNull
        private final HtmlRangePoint start;

        private Builder(@NotNull HtmlRangePoint start) {
            super();
            this.start = start;
        }
        
        @NotNull
        public HtmlRange collapsed() {
            return new HtmlRange(start, start);
        }
        
        @NotNull
        public HtmlRange atPoint(@NotNull HtmlRangePoint endPoint) {
            return new HtmlRange(start, endPoint);
        }

        @NotNull
        public HtmlRange startOf(@NotNull HtmlNode endNode) {
            return new HtmlRange(start, HtmlRangePoint.createAtStart(endNode));
        }
        
        @NotNull
        public HtmlRange endOf(@NotNull HtmlNode endNode) {
            return new HtmlRange(start, HtmlRangePoint.createAtEnd(endNode));
        }
        
        @NotNull
        public HtmlRange before(@NotNull HtmlNode endNode) {
            return new HtmlRange(start, HtmlRangePoint.createBefore(endNode));
        }
        
        @NotNull
        public HtmlRange after(@NotNull HtmlNode endNode) {
            return new HtmlRange(start, HtmlRangePoint.createAfter(endNode));
        }
    }
    
    /**
     * Checks that both endpoints of other lie within start and end inclusive, using the points as
     * given without normalizing either range. Example: [2,8] contains [2,5] and [8,8] but not
     * [1,5]. HtmlRangeAnalyzer.containsRange normalizes this range before calling it.
     */
    public boolean contains(@NotNull HtmlRange other) {
        return     !other.getStart().isBefore(start) 
                && !other.getStart().isAfter(end) 
                && !other.getEnd().isBefore(start) 
                && !other.getEnd().isAfter(end);
    }
}
