/*
 * Decides whether two rich texts differ, treating embedded attachment images as equal when their
 * stored bytes match. readImageIds strips every image URL from the HTML and collects the
 * attachment ones in document order. generateDiff compares the stripped HTML first, then pairs
 * images by position, checking size and then stream content. The documents manager serves both URL
 * rewriting and attachment reads. Any exception is logged and reported as no difference.
 */
package com.cydevia.alm.tracker.internal.diff;

import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.IImgUrlFactory;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.diff.FieldDiff;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Compares texts which have embedded images: the texts are compared without the images,
 * and the images are compared as attachment streams instead of strings.
 */
public class TextDiffGenerator implements IDiffGenerator {

    /**
     * Fetched once in the constructor and used for every URL transformation and attachment lookup.
     */
    private IDocumentsManager docManager;

    public TextDiffGenerator(ITrackerService trackerService) {
        this.docManager = trackerService.getDocumentsManager();
    }

    @Override
    public IFieldDiff generateDiff(String field, IPrototype prototype, Object firstVal, Object secondVal) {
        try {
            // When exactly one side is null, the diff carries the untouched original values.
            if (firstVal == null || secondVal == null) {
                if (firstVal == null && secondVal == null) {
                    return null;
                }
                return new FieldDiff(field, firstVal, secondVal);
            }

            Text text1 = (Text) firstVal;
            Text text2 = (Text) secondVal;
            // Identical texts skip the image extraction and the attachment reads entirely.
            if (text1.equals(text2)) {
                return null;
            }

            List<ImageId> firstImgs = new ArrayList<>();
            List<ImageId> secondImgs = new ArrayList<>();
            // Each call returns a new HTML Text with image URLs emptied and appends to its own
            // list. The two lists therefore stay aligned by image order.
            text1 = readImageIds(text1, firstImgs);
            text2 = readImageIds(text2, secondImgs);

            // Any difference outside the image URLs is enough to report a change.
            if (!text1.equals(text2)) {
                return new FieldDiff(field, firstVal, secondVal);
            }

            if (firstImgs.size() != secondImgs.size()) {
                return new FieldDiff(field, firstVal, secondVal);
            }
            // Images are matched by position, so swapping two different images counts as a change.
            for (int i = 0; i < firstImgs.size(); i++) {
                ImageId img1 = firstImgs.get(i);
                ImageId img2 = secondImgs.get(i);
                // The size check comes first so that content streams are only read when the sizes
                // agree.
                if (docManager.getAttachmentSize(img1.documentLocation, img1.imageName) != docManager.getAttachmentSize(img2.documentLocation, img2.imageName)) {
                    return new FieldDiff(field, firstVal, secondVal);
                }
                InputStream stream1 = docManager.getAttachmentDataStream(img1.documentLocation, img1.imageName);
                InputStream stream2 = docManager.getAttachmentDataStream(img2.documentLocation, img2.imageName);
                if (!StreamUtils.equalStreams(stream1, stream2)) {
                    return new FieldDiff(field, firstVal, secondVal);
                }
            }
            // Reached only when the text, the image count and every image's bytes all match.
            return null;
        } catch (Exception e) {
            // Failures from URL parsing or attachment access land here. They are logged and return
            // null, so the field shows as unchanged.
            Logger.getLogger(this).error("Failed to compare texts of field '" + field + "':\n[first]:\n" + firstVal + "\n[second]:\n" + secondVal, e);
            return null;
        }
    }

    /**
     * Every image URL in the content goes through the factory and is replaced by the empty string.
     * Only URLs containing "attachmentName" are resolved and appended to imageIds. The result is
     * always wrapped as HTML.
     */
    public Text readImageIds(Text text, final List<ImageId> imageIds) throws Exception {
        String html = docManager.transformImgUrlsInHTML(text.getContent(), new IImgUrlFactory() {
            @Override
            public String createUrl(String url) {
                // Non-attachment image URLs are blanked without being recorded. A change confined
                // to such a URL therefore leaves the stripped texts equal.
                if (!url.contains("attachmentName")) {
                    return "";
                }

                URI uri;
                try {
                    // A malformed URI is rethrown unchecked and ends up in generateDiff's catch.
                    uri = new URI(url);
                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
                String path = uri.getPath();
                // Edge slashes are trimmed first. For example, "/proj/spaceA/docX/" becomes
                // "proj/spaceA/docX", giving project "proj" and document path "spaceA/docX".
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }

                int firstSlash = path.indexOf('/');
                // The path needs a slash with at least one character after it; otherwise no
                // document path can be split off.
                if (firstSlash < 0 || firstSlash + 1 >= path.length()) {
                    throw new IllegalArgumentException("invalid path");
                }
                final String projectId = path.substring(0, firstSlash);
                path = path.substring(firstSlash + 1);

                final Map params = HTMLHelper.parseURLQueryParams(url);
                // The revision may be absent; the null is passed on to getDocumentLocation as is.
                final String documentRevision = (String) params.get("attachmentRevision");

                ILocation docLocation = docManager.getDocumentLocation(projectId, path, documentRevision);
                String attname = (String) params.get("attachmentName");
                // An empty or missing attachment name aborts the comparison through the exception
                // path.
                if (attname == null || attname.length() == 0) {
                    throw new IllegalArgumentException("invalid attachment name");
                }
                imageIds.add(new ImageId(docLocation, attname));
                return "";
            }
        });

        return Text.html(html);
    }

    /**
     * Pairs a resolved document location with an attachment name so that generateDiff can look up
     * the attachment's size and content stream.
     */
    public static class ImageId {
        public ILocation documentLocation;
        public String imageName;

        public ImageId(ILocation location, String name) {
            this.documentLocation = location;
            this.imageName = name;
        }

        @Override
        public String toString() {
            return "Image[" + documentLocation + ":" + imageName + "]";
        }
    }
}
