/*
 * Widens a normalized range outward. While the start sits at the beginning of its container, it
 * moves up to the parent point before that container; while the end sits at the end of its
 * container, it moves to the parent point after it. Each side stops when no parent point exists.
 */
package com.cydevia.alm.shared.html.selection;

import org.jetbrains.annotations.NotNull;

public class HtmlRangeExtender {
    
    @NotNull
    private HtmlRange range;
    
    public HtmlRangeExtender(@NotNull HtmlRange range) {
        this.range = range.getNormalized();
    }
    
    @NotNull
    public HtmlRange extend() {
        return new HtmlRange(getExtendedStartPoint(range.getStart()), getExtendedEndPoint(range.getEnd()));
    }
    
    @NotNull
    private HtmlRangePoint getExtendedStartPoint(@NotNull HtmlRangePoint start) {
        if (start.isAtStart()) {
            HtmlRangePoint parentPoint = start.getParentPoint(false);
            if (parentPoint != null) {
                return getExtendedStartPoint(parentPoint);
            }
        }
        return start;
    }
    
    @NotNull
    private HtmlRangePoint getExtendedEndPoint(@NotNull HtmlRangePoint end) {
        if (end.isAtEnd()) {
            HtmlRangePoint parentPoint = end.getParentPoint(true);
            if (parentPoint != null) {
                return getExtendedEndPoint(parentPoint);
            }
        }
        return end;
    }
    
}
