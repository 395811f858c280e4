/*
 * Resolves hrefs met during an XML transformation into Sources for the platform's own content. An
 * href with no base may be a server-relative "/cydevia/" path, which gets the base.url system
 * property put in front; any other href is resolved against its base. The absolute URI then takes
 * one of three paths: file URIs are rejected, workitemimg URIs are read as attachments of a
 * document in the "default" repository through the tracker service, and all other URIs go to the
 * shared CydeviaUrlResolver, with null returned when that resolver declines them.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.url.IUrlResolver;
import com.cydevia.alm.tracker.internal.url.CydeviaUrlResolver;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.jetbrains.annotations.NotNull;

/**
 * Create URIResolver with an internal resolver used to resolve URLs to Cydevia
 * project.
 */
public class CydeviaUriResolver implements URIResolver {
    /**
     * Only trackerService is read by resolve; repoService is stored but not used in this class.
     */
    protected final IRepositoryService repoService;
    protected final ITrackerService trackerService;

    /**
     * Greedy to the end of the query, so "x=1&attachmentName=a.png" yields "a.png", but any
     * parameter placed after attachmentName would be swallowed into the name.
     */
    private static final Pattern attachmentNamePattern = Pattern.compile("attachmentName=(.*)$");

    public CydeviaUriResolver(IRepositoryService repoService, ITrackerService trackerService) {
        this.repoService = repoService;
        this.trackerService = trackerService;
    }

    /**
     * Drops one trailing slash so that joining with an href starting "/cydevia/" gives a single
     * slash; an unset property yields "", leaving the href relative.
     */
    @NotNull
    private String getNormalizedBaseUrl() {
        String baseUrl = System.getProperty("base.url");
        if (baseUrl == null) {
            return "";
        }
        if (baseUrl.endsWith("/")) {
            return baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    /**
     * Builds an absolute URI from href and base, then picks the loader by scheme; a null result
     * tells the transformer to use its own resolution.
     */
    @Override
    // CHECKSTYLE:OFF
    public Source resolve(String href, String base) throws TransformerException {
        URI absoluteURI;
        if (base == null) {
            if (href != null && href.startsWith("/cydevia/")) {
                href = getNormalizedBaseUrl() + href;
            }
            try {
                absoluteURI = new URI(href);
            } catch (URISyntaxException e) {
                throw new TransformerException(e);
            }
        } else {
            URI baseURI = null;
            try {
                baseURI = new URI(base);
            } catch (URISyntaxException e) {
                // shouldn't happen normally, however...
                throw new TransformerException(e);
            }
            // A URI.resolve call keeps an href that has a scheme as it is, so stripping the base's
            // own scheme makes it relative: base "workitemimg:/a/b" with href "workitemimg:c"
            // resolves to "workitemimg:/a/c".
            String scheme = baseURI.getScheme() + ":";
            if (href.startsWith(scheme)) {
                href = href.substring(scheme.length());
            }
            absoluteURI = baseURI.resolve(href);
        }
        if ("file".equals(absoluteURI.getScheme())) {
            throw new TransformerException("File URLs are not supported.");
        }
        Source source = null;
        if ("workitemimg".equals(absoluteURI.getScheme())) {
            // The path names the document location and must be absolute; the query is then decoded
            // on its own so the attachment name can be matched in plain text.
            if (absoluteURI.getPath().charAt(0) != '/') {
                throw new TransformerException(absoluteURI + " is not a LiveDoc image URI.");
            }
            String path;
            String query;
            try {
                path = URLDecoder.decode(absoluteURI.getPath(), "UTF-8");
                query = URLDecoder.decode(absoluteURI.getQuery(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new TransformerException(e); // unlikely to happen
            }
            // the query must contain attachmentName=...
            String attachmentName = parse(query, attachmentNamePattern);
            ILocation documentLocation = Location.getLocationWithRepository("default", path);
            try {
                InputStream is = trackerService.getDocumentsManager().getAttachmentDataStream(documentLocation, attachmentName);
                source = new StreamSource(is);
            } catch (IOException e) {
                throw new TransformerException("Failed to load image from LiveDoc.", e);
            }
        } else {
            IUrlResolver urlResolver = CydeviaUrlResolver.getInstance();
            String url;
            try {
                url = absoluteURI.toURL().toExternalForm();
            } catch (MalformedURLException e) {
                throw new TransformerException(e);
            }
            // Returns null for URLs the Cydevia resolver cannot handle, which by the URIResolver
            // contract lets the transformer fall back to its default resolution.
            if (urlResolver.canResolve(url)) {
                // The url is passed as system id so references inside the loaded resource resolve
                // against it.
                source = new StreamSource(urlResolver.resolve(url), url);
            }
        }
        return source;
    }

    // CHECKSTYLE:ON

    private static String parse(String decodedUrl, Pattern pattern) throws TransformerException {
        // find() searches anywhere in the string, not only at its start; with no match the
        // transformation fails with a TransformerException naming the pattern.
        Matcher matcher = pattern.matcher(decodedUrl);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new TransformerException("Pattern " + pattern.toString() + " not found in URL " + decodedUrl);
        }
    }

}
