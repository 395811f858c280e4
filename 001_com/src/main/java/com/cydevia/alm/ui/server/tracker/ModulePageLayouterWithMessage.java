/*
 * Renders a read-only placeholder for a work item: the content is the item's id and a fixed
 * message in italics, templates render nothing, and the icon is always the default type icon.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.portal.shared.DefaultIconProvider;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ModulePageLayouterWithMessage extends AbstractModulePageLayouter {

    private final String message;

    public ModulePageLayouterWithMessage(String message) {
        this.message = message;        
    }
    
    @Override
    protected void appendContent(StringBuilder builder, IModulePageLayouter.RenderParameters p) {
        builder.append("<i>");
        builder.append(p.workItem.getId());
        // For id WI-1 and message "not supported" the output is <i>WI-1 - not supported</i>.
        builder.append(" - ");
        builder.append(message);
        builder.append("</i>");
    }

    @Override
    protected void appendTemplateContent(StringBuilder builder, IModulePageLayouter.RenderParameters p) {
    }

    @Override
    protected String getEnumIconUrl(IModulePageLayouter.RenderParameters p) {
        return DefaultIconProvider.getDefaultIcon("type");
    }

    @Override
    protected boolean isReadOnly(IModulePageLayouter.RenderParameters p) {
        return true;
    }
    
    @NotNull
    public Set<String> getContentRenderedFieldIds(@NotNull IModulePageLayouter.IRenderingLayout layout) {
        // No field ids are reported, since the content shows only the id and the message.
        return Collections.EMPTY_SET;
    }

}
