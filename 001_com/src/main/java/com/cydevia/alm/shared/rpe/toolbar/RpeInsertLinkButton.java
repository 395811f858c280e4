/*
 * Toolbar button for inserting a link. It delegates both its enabled state and its action to
 * LinkMenuItem's static helpers, so it follows the same rules as that menu item. update works out
 * the enabled state again for each event context it receives.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.LinkMenuItem;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;

import org.jetbrains.annotations.NotNull;

public class RpeInsertLinkButton extends RichTextToolbarButton<CommonEventContextWithParts> {

    @NotNull
    final private CommonModel model;

    public RpeInsertLinkButton(@NotNull final CommonModel model) {
        super(
                "/cydevia/ria/images/dle/insert/link.png",
                model.getUiContext().localization().getString("richtext.toolbar.insert.link.tooltip"),
                null
        );
        this.model = model;
    }

    @Override
    public void update(@NotNull final CommonEventContextWithParts context) {
        setEnabled(LinkMenuItem.isEnabled(model, context));
    }

    @Override
    protected void execute() {
        LinkMenuItem.execute(model);
    }

}
