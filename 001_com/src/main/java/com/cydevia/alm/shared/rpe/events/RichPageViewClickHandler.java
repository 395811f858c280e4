/*
 * Handles clicks on a rich page in view mode inside the model's event context. A click on a table
 * of contents link navigates within the page. A click on an image whose source is a known
 * attachment opens that attachment full screen. Any other click goes to the widget actions
 * handler.
 */
package com.cydevia.alm.shared.rpe.events;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeContentModel;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.attachments.FullScreenAttachmentPreview;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.CommonTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.RpeTocPart;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import org.jetbrains.annotations.NotNull;

public class RichPageViewClickHandler extends RichPageEventHandler {
    @NotNull
    private final WidgetActionsHandler widgetActionsHandler;

    public RichPageViewClickHandler(@NotNull RpeContentModel model, @NotNull WidgetActionsHandler widgetActionsHandler) {

        super(model.getRpeModel(), true);
        this.widgetActionsHandler = widgetActionsHandler;
    }

    @Override
    protected void handle(@NotNull RichPageEditEvent event) {
        HtmlNode target = event.getTarget();
        // Clicks without a target node are ignored.
        if (target != null) {
            handleClickOnTarget(event, target);
        }
    }

    private void handleClickOnTarget(@NotNull RichPageEditEvent event, @NotNull HtmlNode target) {
        if (CommonTocPart.isTocLink(target)) {
            RpeTocPart.navigate((RpeModel) model, target);

            // After navigating, the link's default browser action is prevented.
            event.getBasicEvent().preventDefault();
            return;
        }

        if (target.is().img()) {
            String attachmentUrl = target.getAttribute().src();
            // An image with no src, or whose src matches no attachment, falls through to the
            // widget actions handler.
            if (attachmentUrl != null) {
                JSAttachment attachment = model.getAttachmentDelegate().getAttachments().getAttachmentByUrl(attachmentUrl);
                if (attachment != null) {
                    new FullScreenAttachmentPreview(event.getEventContext().getUiContext(), attachment)
                            .show(model.getUiProxy(model.getUiContext()));
                    return;
                }
            }
        }

        widgetActionsHandler.handle(event, target);
    }
}
