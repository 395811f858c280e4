/*
 * Removes one indent step, the value taken from NormalTextIndentAction, from the left margin of
 * each container element and writes the style back limited to the paragraph's allowed styles. The
 * action is enabled only when every container has at least one step to remove. The step is copied
 * once when the class is initialized.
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
 * Normal text outdent action.
 */
public class NormalTextOutdentAction extends AbstractPartLayoutAction {
    /**
     * Indent single step in pixels.
     */
    private static int indent = NormalTextIndentAction.indent;
    /**
     * Constructs normal text outdent action.
     * 
     * @param ranges
     *            ranges.
     * @param partForChange
     *            part that change will be applied to.
     */
    public NormalTextOutdentAction(@NotNull ReadOnlyStrictList<HtmlRange> ranges, @NotNull CommonRichTextPart partForChange) {
        super(ranges, partForChange);
    }

    /**
     *  Constructs normal text outdent action.
     */
    public NormalTextOutdentAction(@NotNull ReadOnlyStrictList<HtmlRange> ranges, @NotNull CommonRichTextPart partForChange, @NotNull HtmlElement partElement) {
        super(ranges, partForChange, partElement);
    }
    
    @Override
    public boolean isEnabled() {
        StrictCollection<HtmlElement> allContainerElements = getAllContainerElements();
        for (HtmlElement parentCell : allContainerElements) {
            LengthProperty marginLeft = parentCell.getStyle().getMarginLeft();
            Double length = marginLeft.getLength();
            // One container with no margin or under 39.9 disables the whole action: margins of 80
            // and 20 give false, so neither is changed.
            if (length == null || length < indent - 0.1) {
                return false;
            }
        }
        // No container elements means nothing to outdent, so the action is disabled.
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
        Unit unit = marginLeft.getUnit();
        // A margin lacking a length or a unit is left alone; otherwise 100px becomes 60px in the
        // same unit, and after a true isEnabled every result stays at or above -0.1.
        if (unit != null && (length != null)) {
            marginLeft.setValue(length - indent, unit);
            element.getStyle().writeToElement(ParagraphPart.ALLOWED_STYLES);
        }
    }
}
