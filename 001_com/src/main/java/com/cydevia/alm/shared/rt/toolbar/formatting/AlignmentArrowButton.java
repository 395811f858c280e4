/*
 * Arrow button that opens the alignment popup and shows the current alignment in its icon.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;

import org.jetbrains.annotations.NotNull;

public class AlignmentArrowButton extends ToolbarArrowButton {

    public AlignmentArrowButton(@NotNull CommonModel model, final @NotNull SharedPopupPanel popupPanel) {
        super(model, popupPanel, "/cydevia/ria/images/dle/alignment_witharrow.png",
                model.getUiContext().localization().getString("richtext.toolbar.alignment.tooltip"), "cydevia-DLE-toolbar-alignment-debug-id");
    }

    /**
     * Checks left, then centre, then right, and shows the icon of the first one that is toggled.
     * If none is toggled it shows the generic alignment icon. The enabled state follows the
     * left-align action alone. Each check builds a fresh action from the event context.
     */
    @Override
    public void update(@NotNull CommonEventContextWithParts eventContext) {
        super.update(eventContext);

        if (AlignLeftButton.align(eventContext).isToggled()) {
            setIconUrl("/cydevia/ria/images/dle/align_left_witharrow.png");
        } else if (AlignCenterButton.align(eventContext).isToggled()) {
            setIconUrl("/cydevia/ria/images/dle/align_center_witharrow.png");
        } else if (AlignRightButton.align(eventContext).isToggled()) {
            setIconUrl("/cydevia/ria/images/dle/align_right_witharrow.png");
        } else {
            setIconUrl("/cydevia/ria/images/dle/alignment_witharrow.png");
        }

        setEnabled(AlignLeftButton.align(eventContext).isEnabled());
    }
}
