/*
 * Writes a message as a span shown as a block, classed by the level's container class, holding an
 * icon element with the level's icon class followed by the message added through html().
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import org.jetbrains.annotations.NotNull;

public class RpeMessageRenderer {

    public static void renderMessage(@NotNull MessageLevel level, @NotNull HtmlContentBuilder builder, @NotNull String message) {
        HtmlTagBuilder element = builder.tag().span();
        element.attributes().className(level.getContainerClass()).style("display:block;");
        element.append().tag().i().attributes().className(level.getIconClass());
        element.append().html(message);
    }
}
