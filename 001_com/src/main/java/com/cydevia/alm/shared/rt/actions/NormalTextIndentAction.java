/*
 * Adds one indent step of 40 to the left margin of each container element the layout base class
 * reports, then writes the style back limited to the paragraph's allowed styles. The same step
 * value is read by the outdent classes. The action is disabled past ten steps.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;

import org.jetbrains.annotations.NotNull;

/**
 * Normal text indent action.
 */
public class NormalTextIndentAction extends AbstractPartLayoutAction {
    /**
     * Indent single step in pixels.
     */
    static int indent = 40;
    /**
     * Constructs normal text indent action.
     * 
     * @param ranges
     *            ranges.
     * @param partForChange
     *            part that change will be applied to.
     */
    public NormalTextIndentAction(@NotNull ReadOnlyStrictList<HtmlRange> ranges, @NotNull CommonRichTextPart partForChange) {
        super(ranges, partForChange);
    }

    /**
     *  Constructs normal text indent action.
     */
    public NormalTextIndentAction(@NotNull ReadOnlyStrictList<HtmlRange> ranges, @NotNull CommonRichTextPart partForChange, @NotNull HtmlElement partElement) {
        super(ranges, partForChange, partElement);
    }
    
    @Override
    public boolean isEnabled() {
        StrictCollection<HtmlElement> allContainerElements = getAllContainerElements();
        for (HtmlElement parentCell : allContainerElements) {
            LengthProperty marginLeft = parentCell.getStyle().getMarginLeft();
            Double length = marginLeft.getLength();
            // Disabled when any container's margin exceeds ten steps less a 0.1 tolerance, that is
            // 399.9: a margin of 400 blocks the action, while 360 can still become 400.
            if (length != null && length > indent * 10 - 0.1) {
                return false;
            }
        }
        // No container elements means nothing to indent, so the action is disabled.
        return !allContainerElements.isEmpty();
    }
    
    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public void execute(boolean toggled) {
        for (HtmlElement parentCell : getAllContainerElements()) {
            execute(parentCell);
        }
    }
    
    private void execute(@NotNull HtmlElement element) {
        LengthProperty marginLeft = element.getStyle().getMarginLeft();
        Double length = marginLeft.getLength();
        // A missing length counts as zero and a missing unit as pixels, so an unstyled paragraph
        // gets 40px and an 80px margin becomes 120px.
        if (length == null) {
            length = 0.0;
        }
        Unit unit = marginLeft.getUnit();
        if (unit == null) {
            unit = Unit.PX;
        }
        marginLeft.setValue(length + indent, unit);
        // The updated style is written back to the element, restricted to
        // ParagraphPart.ALLOWED_STYLES.
        element.getStyle().writeToElement(ParagraphPart.ALLOWED_STYLES);
    }
}
