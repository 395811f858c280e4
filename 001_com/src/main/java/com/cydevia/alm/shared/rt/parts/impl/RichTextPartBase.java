/*
 * Base for rich text parts that keeps a link to the container holding them. Neighbour lookup and
 * removal go through that container, so a part must be attached with setContainer first. While the
 * part is detached, its neighbours are null and remove does nothing. Cut/copy preparation and the
 * type icon helper are no-ops, and saving writes the element's outer HTML.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.parts.TypeIconHelper;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePartContainer;
import com.cydevia.alm.shared.tracker.decorators.Decoration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RichTextPartBase implements CommonRichTextPart {

    /**
     * Null while the part is unattached; it is set only by setContainer and cleared only by
     * remove.
     */
    private EditablePartContainer<CommonRichTextPart> document;

    @Override
    public void remove() {
        // The reference is cleared right after the container removal, so a second call finds null
        // and skips. The element is therefore detached from its parent at most once.
        if (this.document != null) {
            this.document.remove(this);
            this.document = null;
            getElement().removeFromParent();
        }
    }

    /**
     * Final, so every subclass stores its container in the same field that neighbour lookup and
     * remove read.
     */
    @Override
    public final void setContainer(@Nullable EditablePartContainer document) {
        this.document = document;
    }

    @Override
    @Nullable
    public CommonRichTextPart getNextPart() {
        return document != null ? document.getNextPart(this) : null;
    }

    @Override
    @Nullable
    public CommonRichTextPart getPreviousPart() {
        return document != null ? document.getPreviousPart(this) : null;
    }

    @Override
    public void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts eventContext) {
        /*do nothing*/
    }

    @NotNull
    public TypeIconHelper getTypeIconHelper() {
        // A new helper is created on each call. It shows nothing, adds no context menu entries and
        // reports a null icon URL and TOC label.
        return new TypeIconHelper() {

            @Override
            public void showTypeIcon(boolean show) {
                /*do nothing*/
            }

            @Override
            @Nullable
            public String getTypeIconUrl() {
                return null;
            }

            @Override
            public void createContextMenu(@NotNull ContextMenuBuilder builder) {
                /*do nothing*/
            }

            @Override
            @Nullable
            public String getTocLabel() {
                return null;
            }

            @Override
            public void setHighlightColor(@Nullable String color) {
                /*do nothing*/
            }

            @Override
            public void showDecoration(@Nullable Decoration decoration) {
                /*do nothing*/
            }

            @Override
            public void cleanUpForCompareClientChanges() {
                /*do nothing*/
            }
        };
    }

    @NotNull
    @Override
    public String getPartHtmlForSave(@NotNull UiContext uiContext) {
        return getElement().getOuterHtml();
    }
}
