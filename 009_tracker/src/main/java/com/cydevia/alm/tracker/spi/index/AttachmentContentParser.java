/*
 * Extracts plain text from attachment streams with Tika's auto-detecting parser, configured once
 * from a tika-config.xml resource in this package. parseContent first has
 * AttachmentContentValidator collect any fonts packed in the stream and refuses content whose
 * fonts fail to load. It then parses the body under a character limit and splits the text on
 * spaces. Every failure path returns null.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

public class AttachmentContentParser extends AutoDetectParser {
    private static final Logger log = Logger.getLogger(AttachmentContentParser.class);
    private static final long serialVersionUID = 1L;
    private static final TikaConfig config;
    static {
        try {
            // Builds a class-path resource name from the package name, here
            // com/cydevia/alm/tracker/spi/index/tika-config.xml; any failure while loading it
            // surfaces as ExceptionInInitializerError, so the class cannot be used.
            final String tikaConfig = AttachmentContentParser.class.getPackage().getName().replace('.', '/') + "/tika-config.xml";
            try (InputStream is = AttachmentContentParser.class.getClassLoader().getResourceAsStream(tikaConfig)) {
                config = new TikaConfig(DOMHelper.parseDocument(is, "UTF-8"));
            }
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }
    private final int maxCharacters;
    private final AttachmentContentValidator validator;

    public AttachmentContentParser(long maxFileSizeInBytes) {
        super(config);
        // With the 10 MB limit passed by AbstractAttachmentIndexFunction this gives 5,242,880
        // characters.
        this.maxCharacters = (int) (maxFileSizeInBytes / 2); // character limit: half of the byte limit
        this.validator = new AttachmentContentValidator(maxFileSizeInBytes);
    }

    public String[] parseContent(InputStream content, String fileName, URL url, String revision) {
        if (log.isDebugEnabled()) {
            log.debug("Going to parse attachment: url=" + url + ", revision=" + revision);
        }
        // A null stream or a validator rejection returns before the try block, so in those cases
        // the stream is not closed here.
        if (content == null || !validator.isValid(validator.unpackTTFs(content, fileName))) {
            return null;
        }
        final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        // Tika runs with this class's loader as the context loader, and the caller's loader is
        // restored in the finally block.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        ContentHandler contentHandler = new BodyContentHandler(maxCharacters);
        Metadata data = new Metadata();
        try {
            super.parse(content, contentHandler, data);
            return contentHandler.toString().split(" ");
        } catch (Exception ex) {
            // Reaching the character limit surfaces as Tika's WriteLimitReachedException; it is
            // not logged, but the partial text is still discarded and null returned.
            if (!"org.apache.tika.sax.WriteOutContentHandler$WriteLimitReachedException".equals(ex.getClass().getName())) {
                log.info(
                        "Could not parse the content of the file " + fileName + " found under " + url + " (Revision " + revision + ") The file might be corrupt.");
            }
            return null;
        } catch (ExceptionInInitializerError exErr) {
            log.info("Error: Could not parse the content of the file " + fileName + " found under " + url + " (Revision " + revision
                    + "). The cause for the error was " + exErr.getMessage(), exErr);
            return null;
        } catch (NoClassDefFoundError e) {
            log.info("Error: Could not parse the content of the file " + fileName + " found under " + url + " (Revision " + revision
                    + "). The cause for the error was " + e.getMessage(), e);
            return null;
        } finally {
            StreamUtils.safeClose(content);
            Thread.currentThread().setContextClassLoader(tccl);
        }
    }
}
