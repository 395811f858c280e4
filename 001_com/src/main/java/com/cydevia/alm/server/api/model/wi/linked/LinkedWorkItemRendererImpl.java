/*
 * Renders one linked work item as a single run of HTML: its role, a suspect icon when flagged, the
 * linked work item, and its revision when present. htmlTo runs the four private steps in this
 * fixed order, and each step appends to the same builder, so changing the order changes the
 * visible text. The role and work item renderers first take this renderer's configuration through
 * copyConfigurationFrom, so their output follows the same settings as the outer renderer.
 */
package com.cydevia.alm.server.api.model.wi.linked;

import com.cydevia.alm.server.api.model.eo.EmptyEnumOptionRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class LinkedWorkItemRendererImpl extends EmptyRenderer<LinkedWorkItemRendererImpl> {

    @NotNull
    private final LinkedWorkItem linkedWI;

    public LinkedWorkItemRendererImpl(@NotNull UiContext context, @NotNull LinkedWorkItem linkedWI) {
        super(context);
        this.linkedWI = linkedWI;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        renderRole(builder);
        renderSuspect(builder);
        renderWorkItem(builder);
        renderRevision(builder);

    }

    private void renderRole(@NotNull HtmlContentBuilder builder) {
        // The cast assumes the role field renders through an EmptyEnumOptionRenderer; any other
        // renderer type fails here with a ClassCastException. The back-link flag is passed to
        // opposite before htmlTo, so the role text is written only after that choice is made.
        EmptyEnumOptionRenderer roleRender = (EmptyEnumOptionRenderer) linkedWI.fields().role().render();
        roleRender.copyConfigurationFrom(this);
        roleRender.opposite(linkedWI.isBackLink()).htmlTo(builder);
        builder.text(": ");
    }

    private void renderSuspect(@NotNull HtmlContentBuilder builder) {
        // The icon is added only when the suspect flag reads true, and its tooltip text comes from
        // the localization key.
        if (linkedWI.fields().suspect().getIfCan()) {
            HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();
            labelBuilder.icon(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/suspect.gif"), localization().getString("definition.suspect"));
        }
    }

    private void renderWorkItem(@NotNull HtmlContentBuilder builder) {
        // withTitle is applied only when the renderer is a WorkItemRenderer, and it must come
        // before htmlTo to take effect.
        EmptyRenderer workItemRender = (EmptyRenderer) linkedWI.fields().workItem().render();
        workItemRender.copyConfigurationFrom(this);
        if (workItemRender instanceof WorkItemRenderer) {
            ((WorkItemRenderer) workItemRender).withTitle();
        }
        workItemRender.htmlTo(builder);
    }

    private void renderRevision(@NotNull HtmlContentBuilder builder) {
        String revision = linkedWI.fields().revision().getIfCan();
        // Blank revisions are skipped: null or "  " adds nothing, while "1234" appends " : 1234".
        if (!StringUtils.isEmptyTrimmed(revision)) {
            builder.text(new StringBuilder(" : ").append(revision).toString());
        }
    }

}
