/*
 * Renders an attachment as HTML. When the attachment can be read, it becomes a decorated label
 * with an optional open link, an optional file-type icon, and text made of the title, a colon and
 * the file name, with the title part omitted when blank. Otherwise only the attachment id appears,
 * in an italic span. The withLinks, withIcon and inNewWindow flags inherited from EmptyRenderer
 * decide which decorations appear.
 */
package com.cydevia.alm.server.api.model.attachment;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBase;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.internal.AttachmentUtils;

import org.jetbrains.annotations.NotNull;

public class AttachmentBaseRendererImpl extends EmptyRenderer<AttachmentBaseRendererImpl> {

    @NotNull
    private final AttachmentBase attachment;

    public AttachmentBaseRendererImpl(@NotNull UiContext context, @NotNull AttachmentBase attachment) {
        super(context);
        this.attachment = attachment;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // Without read access the id is still shown, only without label, link or icon.
        if (attachment.can().read()) {
            append(builder.decoratedLabel());
        } else {
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().style("font-style:italic");
            span.append().text(attachment.fields().id().get());
        }
    }

    private void append(@NotNull HtmlDecoratedLabelBuilder decoratedLabel) {
        if (this.withLinks) {
            // linkToOpen returns null for attachment kinds it does not recognise, and that null is
            // passed on unchanged.
            decoratedLabel.link(attachment.fields().url().linkToOpen(), this.inNewWindow);
        }

        if (this.withIcon) {
            String fileName = attachment.fields().fileName().getIfCan();
            // No icon is added when the file name is empty after trimming.
            if (!StringUtils.isEmptyTrimmed(fileName)) {
                String imgUrl = AttachmentUtils.getImageUrlFromFileName(fileName);
                // The icon URL is the image path derived from the file name, placed under the
                // /cydevia/ prefix and treated as an already-encoded relative URL.
                decoratedLabel.icon(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/" + imgUrl)).iconClassName("cydevia-no-style-cleanup");
                // This assumes the icon just added is the first icon builder, and fixes its size
                // to 16 by 19 pixels.
                HtmlTagBuilder htmlTagBuilder = decoratedLabel.iconBuilders().get(0);
                htmlTagBuilder.attributes().style("width: 16px; height: 19px;");
            }
        }

        HtmlContentBuilder append = decoratedLabel.append();

        StringField title = attachment.fields().title();
        // The title, colon and space are emitted only for a non-blank title. An attachment titled
        // T with file a.txt renders as T, the localized colon, a space, then a.txt, while an
        // untitled one renders just a.txt.
        if (!StringUtils.isEmptyTrimmed(title.getIfCan())) {
            title.render().htmlTo(append);
            append.text(localization().getString("definition.colon"));
            append.text(" ");
        }
        // The file name is always rendered through its own field renderer, even when empty.
        attachment.fields().fileName().render().htmlTo(append);
    }
}
