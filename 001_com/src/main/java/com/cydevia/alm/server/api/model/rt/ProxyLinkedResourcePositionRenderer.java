/*
 * Renders a link position as HTML text. By default it shows the position value, as a repository
 * link when links are enabled. After withMessage it shows the message text instead, and never as a
 * link.
 */
package com.cydevia.alm.server.api.model.rt;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rt.LinkedResourceFields;
import com.cydevia.alm.shared.api.model.rt.LinkedResourcePositionRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;

public class ProxyLinkedResourcePositionRenderer extends ModelObjectRenderer<LinkedResourcePositionRenderer>
                implements
                LinkedResourcePositionRenderer {
    
    @NotNull
    private final String positionValue;
    @NotNull
    private final String positionMessage;
    @NotNull
    private final LinkedResourceFields fields;
    @NotNull
    private final String projectId;
    /**
     * Starts false; withMessage sets it and nothing resets it, so the choice holds for every later
     * htmlTo call on this instance.
     */
    private boolean withMessage;
    
    public ProxyLinkedResourcePositionRenderer(@NotNull UiContext context, @NotNull LinkedResourceFields fields, @NotNull String projectId, @NotNull String positionValue,
                    @NotNull String positionMessage) {
        // No model object is handed to the superclass; output depends only on the values given
        // here and the inherited withLinks flag.
        super(context, null);
        this.fields = fields;
        this.projectId = projectId;
        this.positionValue = positionValue;
        this.positionMessage = positionMessage;
    }
    
    @NotNull
    @Override
    public LinkedResourcePositionRenderer withMessage() {
        withMessage = true;
        return this;
    }
    
    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        String positionText = withMessage ? positionMessage : positionValue;
        if (withLinks && !withMessage) {
            // The link target is computed from the whole fields object, not from the position
            // text. The text only labels the link, and getExtendedLocation supplies the line
            // number.
            LinkedResourcesLinkUtils.renderRepositoryLink(builder, positionText, fields, projectId);
        } else {
            builder.text(positionText);
        }
    }
    
}
