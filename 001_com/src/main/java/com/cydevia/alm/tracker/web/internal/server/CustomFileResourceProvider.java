/*
 * Supplies resource bytes to the ResourceProvider it extends. Only resources the shared URL
 * resolver accepts are served, and anything else yields null. Content detected as BMP is first
 * test-decoded with ImageIO. If decoding throws, an error is logged and the bundled
 * unexportable-format placeholder image is returned in its place.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.internal.url.IUrlResolver;
import com.cydevia.alm.tracker.internal.url.CydeviaUrlResolver;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;
import org.zefer.cache.ResourceProvider;

public class CustomFileResourceProvider extends ResourceProvider {

    private static final Logger logger = Logger.getLogger(CustomFileResourceProvider.class);

    private IUrlResolver resolver = CydeviaUrlResolver.getInstance();

    @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
    public byte[] getResourceAsBytes(String resource, boolean debugOn) throws IOException {
        // Each use needs a fresh stream from the resolver, because each one is read to the end:
        // one to sniff the format, one for the trial decode, and the first one for the bytes
        // returned.
        if (resolver.canResolve(resource)) {
            InputStream stream = resolver.resolve(resource);
            if (stream != null) {
                InputStream stream2 = resolver.resolve(resource);
                String formatName = getFormatName(stream2);
                stream2.close();
                // Only BMP gets the trial decode. Other formats, and content with no recognised
                // format, are returned unchanged.
                if ("bmp".equalsIgnoreCase(formatName)) {
                    try {
                        ImageIO.read(new ByteArrayInputStream(StreamUtils.suckStreamThenClose(resolver.resolve(resource))));
                    } catch (Exception e) {
                        logger.error(Localization.getString("core.export.exporter.pdfExport.unsupportedImage", resource));
                        File sorryBear = new File(BundleHelper.getPath("com.cydevia.alm.ui", "/webapp/ria/images/unexportable_format.png"));
                        return StreamUtils.suckStreamThenClose(new FileInputStream(sorryBear));
                    }
                }
                return StreamUtils.suckStreamThenClose(stream);
            }

        }

        return null;
    }

    /**
     * Returns the format name of the first ImageIO reader that recognises the stream. It returns
     * null when no reader matches or an IOException occurs.
     */
    private static String getFormatName(InputStream inputStream) {
        try {
            // Create an image input stream on the image
            ImageInputStream iis = ImageIO.createImageInputStream(inputStream);

            // Find all image readers that recognize the image format
            Iterator iter = ImageIO.getImageReaders(iis);
            if (!iter.hasNext()) {
                // No readers found
                return null;
            }

            // Use the first reader
            ImageReader reader = (ImageReader) iter.next();

            // Close stream
            iis.close();

            // Return the format name
            return reader.getFormatName();
        } catch (IOException e) {
            return null;
        }
    }
}
