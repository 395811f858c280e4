/*
 * Supplies subclasses with the searchable text of an attachment data object. getContent first
 * reloads the enable flag and the size limit from system properties. It returns an empty string
 * for disabled indexing, a null object or an oversized attachment, and otherwise looks the
 * attachment URL up in a per-context cache. On a miss it opens the repository content for the URL
 * and hands it to AttachmentContentParser. It then joins the trimmed pieces with single spaces and
 * stores the result, empty or not, under the same URL.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.impl.AttachmentIndexerCacheContext;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;

public abstract class AbstractAttachmentIndexFunction implements IIndexingFunction {

    public static final String PROP_INDEXING_ENABLED = "attachments.indexingOfAttachmentContent.enabled";
    public static final String PROP_MAX_SIZE = "attachments.maxSizeOfIndexedAttachmentInMB";
    private static final Logger log = Logger.getLogger(AbstractAttachmentIndexFunction.class);
    /**
     * Fallback limit in megabytes, used when the property is unset or parsing it throws
     * NumberFormatException.
     */
    private static final float DEFAULT_SIZE = 10;
    private static final int MB_TO_BYTE_RATE = 1024 * 1024;
    private static final long DEFAULT_MAX_SIZE = (long) (DEFAULT_SIZE * MB_TO_BYTE_RATE); // 10 MB
    /**
     * Byte limit from the last setUp call; attachments whose recorded length exceeds it are not
     * parsed.
     */
    private long configuredFileSize;
    private boolean indexingEnabled;

    /**
     * Returns null both when no cache is bound to the current context and when the URL has no
     * entry, so either case leads to a fresh parse.
     */
    private static String getFromCache(URL url) {
        SimpleCache sc = AttachmentIndexerCacheContext.getCache();
        return sc != null ? (String) sc.get(url) : null;
    }

    private static void putToCache(URL url, String data) {
        SimpleCache sc = AttachmentIndexerCacheContext.getCache();
        if (sc != null) {
            sc.put(url, data);
        }
    }

    /**
     * Runs at the start of every getContent call, so property changes apply to the next
     * attachment. Example: a property value of 2.5 gives 2.5 × 1,048,576 = 2,621,440 bytes, and
     * the log message reports it as 2.50 MB. The enable flag defaults to true when unset.
     */
    private void setUp() {
        try {
            float sizeInMB = ObjectHelper.getFloat((System.getProperty(PROP_MAX_SIZE)), DEFAULT_SIZE);
            configuredFileSize = (long) (sizeInMB * MB_TO_BYTE_RATE);

        } catch (NumberFormatException e) {
            log.info("The value " + System.getProperty(PROP_MAX_SIZE) + " for system property \"" + PROP_MAX_SIZE
                    + "\" is invalid. " + "using default maximum size of " + DEFAULT_SIZE + "MB instead");
            configuredFileSize = DEFAULT_MAX_SIZE;
        }
        indexingEnabled = ObjectHelper.getPBoolean(System.getProperty(PROP_INDEXING_ENABLED), true);
    }

    protected String getContent(IDataObject object) {
        setUp();

        if (!indexingEnabled || object == null) {
            return "";
        }

        Long length = (Long) object.getValue("length");
        // A missing length is treated like an oversized one, so attachments without a recorded
        // length are never parsed.
        if (length == null || length > configuredFileSize) {
            float maxFileSizeInMB = configuredFileSize / (float) MB_TO_BYTE_RATE;
            log.info("Attachment \"" + object.getValue("fileName") + "\" is larger than the configured limit of "
                    + String.format("%.2f", Float.valueOf(maxFileSizeInMB)) + " MB "
                    + "and thus its contents will not be searchable. You can increase this limit in Cydevia's properties .");
            return "";
        }

        // The parser's limits come from the fixed 10 MB default, not the configured value:
        // 5,242,880 characters and 10,485,760 unpacked font bytes.
        AttachmentContentParser parser = new AttachmentContentParser(DEFAULT_MAX_SIZE);
        URL url = (URL) object.getValue("url");

        String result = getFromCache(url);

        if (result == null) {
            String[] contents = null;
            InputStream is = null;
            try {
                is = getDataStream(url);
                if (is != null) {
                    String fileName = String.valueOf(object.getValue("fileName"));
                    String revision = (String) object.getValue("revision");

                    contents = parser.parseContent(is, fileName, url, revision);
                }
            } finally {
                // Closes the stream even when getDataStream or parsing throws; the parser also
                // closes it once parsing starts.
                StreamUtils.safeClose(is);
            }
            StringBuilder sb = new StringBuilder();
            if (contents != null) {
                for (String c : contents) {
                    sb.append(c.trim()).append(" ");
                }
            }
            // Empty results are cached as well, so a file that yields no text is not fetched again
            // while the cache lives.
            result = sb.toString().trim();
            putToCache(url, result);
        }

        return result;
    }

    /**
     * Resolves the URL to a repository location and returns that location's content through a
     * read-only connection. A null URL yields null, and a URISyntaxException is rethrown wrapped
     * in WrapperException.
     */
    private InputStream getDataStream(URL url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = url.toURI();
            IRepositoryService repoService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
            ILocation loc = repoService.getLocationForAccessibleURL(uri);
            IRepositoryReadOnlyConnection connection = repoService.getReadOnlyConnection(loc);
            try (LocationCacheContext context = new LocationCacheContext(false)) {
                return connection.getContent(loc);
            }
        } catch (URISyntaxException e) {
            throw new WrapperException(e);
        }
    }

}
