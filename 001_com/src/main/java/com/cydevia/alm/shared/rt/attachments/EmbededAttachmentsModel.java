/*
 * Maps the file names of attachments embedded as images to their normalized image URLs. The map is
 * used to scroll to an image, to choose between adding an attachment and updating an embedded one,
 * and to remove attachments. refresh rebuilds it inside the model's context by matching each
 * attachment image's normalized URL against the delegate's attachments, so the map is only as
 * current as the last refresh. Repeated scroll requests for the same file step through its
 * occurrences in document order, then wrap back to the first.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.CommonInContextExecutor;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.reina.web.shared.DynURL;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmbededAttachmentsModel {
    /**
     * Query parameter that normalization strips; the subclass also uses its absence to spot
     * placeholder images.
     */
    protected static final String REVISION = "revision";

    @NotNull
    protected final CommonModel<CommonEventContextWithParts> model;

    @NotNull
    private final AttachmentDelegate attachmentDelegate;

    /**
     * Keyed by file name. If several images resolve to the same file, the URL of the last one seen
     * in refreshImpl is kept.
     */
    @NotNull
    private final StrictMap<String, String> embededAttachmentUrls = new StrictMapImpl<String, String>();
    /**
     * With scrollCount, this picks which occurrence to scroll to: scrollCount is the 1-based index
     * among the images whose normalized URL equals lastScrolledUrl.
     */
    protected String lastScrolledUrl;
    protected int scrollCount;

    @SuppressWarnings({ "unchecked" })
    public EmbededAttachmentsModel(@NotNull CommonModel model, @NotNull AttachmentDelegate attachmentDelegate) {
        this.model = model;
        this.attachmentDelegate = attachmentDelegate;
    }

    public void refresh() {
        final CommonInContextExecutor executeInContext = model.executeInContext();
        executeInContext.normal(new RunnableInContext<CommonEventContextWithParts>() {
            @Override
            public void run(@NotNull CommonEventContextWithParts context) {
                refreshImpl(context);
            }
        });
    }

    protected void refreshImpl(@NotNull CommonEventContextWithParts<?, ?, ?> context) {
        // Cleared first, so files that are no longer embedded drop out. Images whose URL matches
        // no attachment are skipped.
        embededAttachmentUrls.clear();

        Attachments attachments = attachmentDelegate.getAttachments();

        for (final HtmlElement image : context.getAttachmentImages()) {
            String url = getNormalizedUrl(image);
            String fileName = getAttachmentFileNameFromUrl(url, attachments);
            if (fileName != null) {
                embededAttachmentUrls.put(fileName, url);
            }
        }
    }

    @Nullable
    public static String getNormalizedUrl(@NotNull HtmlElement image) {
        return normalizeUrl(image.getAttribute().src());
    }

    @Nullable
    private static String normalizeUrl(@Nullable String src) {
        if (src == null) {
            return null;
        }
        // Cuts everything before the module-attachment path, so absolute and relative forms of one
        // attachment compare equal. An index of 0 already starts there, and -1 leaves src
        // unchanged.
        int index = src.indexOf("/cydevia/module-attachment/");
        if (index > 0) {
            src = src.substring(index);
        }

        // Drops the revision and icon parameters, so different revisions and icon variants of one
        // attachment give the same URL. A src that does not parse is returned as cut.
        DynURL dynURL = DynURL.parse(src);
        if (dynURL != null) {
            dynURL.removeQueryData(REVISION);
            dynURL.removeQueryData("icon");
            return dynURL.toString();
        }
        return src;
    }

    @Nullable
    private String getAttachmentFileNameFromUrl(@Nullable String relativeUrl, @NotNull Attachments attachments) {
        // Null, empty or blank URLs match no attachment.
        if (StringUtils.isEmptyTrimmed(relativeUrl)) {
            return null;
        }

        JSAttachment attachment = attachments.getAttachmentByUrl(relativeUrl);

        if (attachment != null) {
            return attachment.getFilename();
        }

        return null;
    }

    @NotNull
    public Set<String> getEmbededAttachmentIds() {
        // Holds the file names found by the last refresh.
        return embededAttachmentUrls.keySet();
    }

    public void scrollToImage(@NotNull final String fileName) {
        final String url = embededAttachmentUrls.get(fileName);
        // A file not found by the last refresh is ignored.
        if (url == null) {
            return;
        }

        model.executeInContext().withoutToolbarUpdate(new RunnableInContext<CommonEventContextWithParts>() {

            @Override
            public void run(@NotNull CommonEventContextWithParts context) {
                context.doNotPropagateChangedSelection();
                // Counted before the search, so a repeated request for the same file moves on to
                // the next occurrence.
                updateLastScrolledUrl(url);
                scrollToImageImpl(context, url);
            }
        });
    }

    /**
     * For example, three requests for a.png give scrollCount 1, 2, 3; a request for b.png then
     * resets it to 1.
     */
    private void updateLastScrolledUrl(@NotNull String url) {
        if (url.equals(lastScrolledUrl)) {
            scrollCount++;
        } else {
            lastScrolledUrl = url;
            scrollCount = 1;
        }
    }

    protected void scrollToImageImpl(@NotNull CommonEventContextWithParts<?, ?, ?> context, @NotNull String url) {
        StrictListImpl<HtmlElement> foundImages = new StrictListImpl<HtmlElement>();

        for (final HtmlElement image : context.getAttachmentImages()) {
            String candidateUrl = getNormalizedUrl(image);
            if (url.equals(candidateUrl)) {

                foundImages.add(image);

                // Stops at the scrollCount-th match: with three matching images and scrollCount 2,
                // the second one is scrolled to.
                if (scrollCount == foundImages.size()) {
                    scrollToImage(context, image);
                    return;
                }
            }
        }

        // Reached when there are fewer matches than scrollCount, as on a fourth request with three
        // matches. The count resets to 1 and the first match is used, so requests cycle; with no
        // match nothing scrolls, but the count still resets.
        scrollCount = 1;

        if (!foundImages.isEmpty()) {
            scrollToImage(context, foundImages.get(0));
        }
    }

    /**
     * DleEmbededAttachmentsModel overrides this for lazily loaded content.
     */
    protected void scrollToImage(@NotNull CommonEventContextWithParts<?, ?, ?> context, @NotNull HtmlElement element) {
        context.scrollToElement(element, true);
    }

    public void addAttachment(@NotNull JSAttachment attachment) {
        model.getCommandStack().executeHybridCommand(createAddAttachmentCommand(attachment));
    }

    @NotNull
    public CommonHybridCommand createAddAttachmentCommand(@NotNull JSAttachment attachment) {
        // A file that is already embedded is updated at its image URL; any other file gets the
        // delegate's add command.
        String embeddedAttachmentUrl = embededAttachmentUrls.get(attachment.getFilename());

        if (embeddedAttachmentUrl == null) {
            return attachmentDelegate.createAddCommand(attachment, model.getReference(), true);
        }

        return new UpdateEmbeddedImageCommand(attachment, model.getReference(), embeddedAttachmentUrl, attachmentDelegate);
    }

    /**
     * Replaces the old attachment.
     */
    public void replaceAttachment(@NotNull JSAttachment oldAttachment, @NotNull JSAttachment newAttachment) {
        // Keeps the old file name but takes the new upload id, so createAddAttachmentCommand
        // builds an update command whenever the old file is embedded.
        addAttachment(JSAttachment.createWithPrefix(oldAttachment.getFilename(), null, // do not touch title
                newAttachment.uploadedFileId, model.getPrototype()));
    }

    public void removeAttachment(@NotNull AttachmentListBoxItem attachment) {
        String embeddedAttachmentUrl = embededAttachmentUrls.get(attachment.getFileName());
        // The URL is null when the file is not embedded and is passed on as it is.
        model.getCommandStack().executeHybridCommand(new RemoveAttachmentCommand(attachment, embeddedAttachmentUrl, attachmentDelegate.getView()));
    }
}
