/*
 * Base for layout actions tied to a single part. The optional part becomes the parts-for-change
 * list, which is empty when the part is null, and the given HTML element is the only container
 * element the action works on.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPartLayoutAction extends AbstractFormattingAction {

    @NotNull
    private HtmlElement partElement;

    public AbstractPartLayoutAction(@NotNull ReadOnlyStrictList<HtmlRange> ranges, @Nullable CommonRichTextPart partForChange, @NotNull HtmlElement partElement) {
        super(ranges, partForChange == null ? ImmutableStrictList.EMPTY : new ImmutableStrictList<CommonRichTextPart>(partForChange));
        this.partElement = partElement;
    }

    public AbstractPartLayoutAction(@NotNull ReadOnlyStrictList<HtmlRange> ranges, @NotNull CommonRichTextPart partForChange) {
        // Uses the part's own element as the container, so the part must not be null here.
        this(ranges, partForChange, partForChange.getElement());
    }

    
    
    protected StrictCollection<HtmlElement> getAllContainerElements() {
        // A one-element set holding the part element, whatever the ranges contain.
        return new StrictHashSet<HtmlElement>(partElement);
    }

}
