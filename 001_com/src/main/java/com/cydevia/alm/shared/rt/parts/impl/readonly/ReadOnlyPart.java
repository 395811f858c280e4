package com.cydevia.alm.shared.rt.parts.impl.readonly;

import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.TypeIconHelper;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelper;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelperImpl;
import com.cydevia.alm.shared.rt.parts.impl.RichTextPartBase;
import com.cydevia.alm.shared.rt.parts.impl.RichTextUtil;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the read only part.
 */
public abstract class ReadOnlyPart extends RichTextPartBase implements DlePart, RpePart {

    /** Wrapper for the content of this part*/
    protected final @NotNull HtmlElement element;

    /** Generator for the IDs*/
    protected final @NotNull PartIdGenerator idGenerator;

    /** Constructor*/
    public ReadOnlyPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator) {
        this.element = element;
        this.idGenerator = idGenerator;
    }

    /** {@inheritDoc} */
    @Override
    public void cleanUp() {
        // empty
    }

    @Override
    public @NotNull String getId() {
        return element.getId();
    }

    /** {@inheritDoc} */
    @Override
    public final @NotNull HtmlElement getElement() {
        return element;
    }

    /**
     * Browser events are disabled for read only parts; their default action is always prevented.
     * */
    @Override
    public final void detectChangeFromBrowserEvent(@NotNull AbstractEvent<? extends CommonEventContextWithParts> event, @Nullable HtmlRange range, @NotNull PartsChangeDetector changesDetector) {
        // Blocking the browser default keeps the browser from editing the part's DOM, so no change
        // is ever reported from here.
        event.getBasicEvent().preventDefault();
    }

    /** This is read only part - if the DIV is not changed, it is not changed. */
    @Override
    public boolean isSame(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart currentPart) {
        // Ids are compared first; differing ids or classes mean different parts, and the costlier
        // rendering is skipped.
        if (!getId().equals(currentPart.getId())) {
            return false;
        }

        if (!getClass().equals(currentPart.getClass())) {
            // there is some other type of change in place
            return false;
        }

        // Parts count as the same only when each renders identically in its own context, original
        // for this and current for the other.
        return JSSharedUtil.areEqual(RichTextUtil.renderPart(context.original, this), RichTextUtil.renderPart(context.current, currentPart));
    }

    /** This part does not enable any update of workitems. */
    @Override
    public boolean isOnlyContentOfWorkItemChanged(@NotNull DlePart originalPart) {
        return false;
    }

    /** We cannot merge parts that cannot be edited. */
    @Override
    public boolean isMergeable(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart, @NotNull CommonRichTextPart serverPart) {
        // Always false, so merge should never be reached through the merge flow; a direct call
        // throws.
        return false;
    }

    /** Merger - cannot be used at all*/
    @Override
    public void merge(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart, @NotNull CommonRichTextPart clientPart) {
        throw new UnsupportedOperationException("Merging of read only parts is not possible");
    }

    /** {@inheritDoc} */
    @Override
    public @NotNull FormatterFactory getFormatterFactory(@NotNull HtmlRange range) {
        return FormatterFactory.FAKE;
    }

    /** Read only parts are not editable*/
    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * A new helper is made on every call; it keeps no state beyond the part.
     */
    @Override
    public @NotNull ReadOnlyPartSelectionHelper getSelectionHelper() {
        return new ReadOnlyPartSelectionHelper(this);
    }

    protected abstract void createContextMenu(@NotNull ContextMenuBuilder builder);

    @Override
    public final @NotNull TypeIconHelper getTypeIconHelper() {
        // Only createContextMenu does anything here; the other callbacks do nothing or return null
        // for all read only parts.
        return new TypeIconHelper() {
            @Override
            public void showTypeIcon(boolean show) {
                // do nothing on those parts for now
            }

            @Override
            public @Nullable String getTypeIconUrl() {
                // do nothing on those parts for now
                return null;
            }

            @Override
            public void createContextMenu(@NotNull ContextMenuBuilder builder) {
                ReadOnlyPart.this.createContextMenu(builder);
            }

            @Override
            public @Nullable String getTocLabel() {
                // do nothing on those parts for now
                return null;
            }

            @Override
            public void setHighlightColor(@Nullable String color) {
                // do nothing on those parts for now
            }

            @Override
            public void showDecoration(@Nullable Decoration decoration) {
                // do nothing on those parts for now
            }

            @Override
            public void cleanUpForCompareClientChanges() {
                // do nothing on those parts for now
            }
        };
    }

    /** Retrieves the HTML range for complete content of this part.*/
    protected @NotNull HtmlRange getContentRange() {
        // The range covers the element's children, not the element itself.
        return HtmlRange.createForNodeContents(element);
    }

    @Override
    public @NotNull FindAndReplaceHelper getFindAndReplaceHelper() {
        return new FindAndReplaceHelperImpl(new ReadOnlyPartFindAndReplaceProxy(this));
    }

    /** @return <code>false</code> */
    @Override
    public boolean isPlaceholder() {
        return false;
    }
}
