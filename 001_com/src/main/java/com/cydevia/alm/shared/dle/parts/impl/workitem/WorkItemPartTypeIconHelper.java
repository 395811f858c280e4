/*
 * Adapts a WorkItemPart to the TypeIconHelper interface. Icon, table-of-contents label, decoration
 * and compare-cleanup calls go straight to the part's layouter, and the highlight color is applied
 * to the layouter's element. Context-menu creation instead builds a WorkItemContextMenu over the
 * given builder and the part.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.dle.parts.TypeIconHelper;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.tracker.decorators.Decoration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemPartTypeIconHelper implements TypeIconHelper {

    @NotNull
    private final WorkItemPart part;

    /**
     * Package-private, so only code in this package can create a helper for a part.
     */
    WorkItemPartTypeIconHelper(@NotNull WorkItemPart part) {
        this.part = part;
    }

    @Override
    public void showTypeIcon(boolean show) {
        part.layouter.showTypeIcon(show);
    }

    @Override
    @Nullable
    public String getTypeIconUrl() {
        return part.layouter.getTypeIconUrl();
    }

    @Override
    public void createContextMenu(@NotNull ContextMenuBuilder builder) {
        // A fresh menu object is built on each call and filled into the caller's builder right
        // away.
        new WorkItemContextMenu(builder, part).create();
    }

    @Override
    @Nullable
    public String getTocLabel() {
        return part.layouter.getTocLabel();
    }

    @Override
    public void setHighlightColor(@Nullable String color) {
        // Only the border color of the layouter's root element changes; the given value is passed
        // through unchanged, including null.
        part.layouter.getElement().getStyle().setProperty("borderColor", color);
    }

    @Override
    public void showDecoration(@Nullable Decoration decoration) {
        part.layouter.showDecoration(decoration);
    }

    @Override
    public void cleanUpForCompareClientChanges() {
        part.layouter.cleanUpForCompareClientChanges();
    }

}
