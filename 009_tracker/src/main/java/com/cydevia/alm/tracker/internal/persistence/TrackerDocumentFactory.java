package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.platform.repository.SVNExceptionUtils;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentFactory;
import com.cydevia.subterra.persistence.document.IDocumentProcessor;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.UnknownDocumentFormatException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.usdp.persistence.document.impl.AttachmentDocumentProcessor;
import com.cydevia.usdp.persistence.document.impl.XMLDocumentProcessor;
import com.cydevia.usdp.persistence.document.impl.excel.ExcelDocumentProcessor;
import com.cydevia.usdp.persistence.document.impl.word.WordDocumentProcessor;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A factory, creating Document instances. Creation of a document is done in a two
 * stages: if a document location for a new document is known, the client uses
 * findDocumentProcessor() to find the appropriate document processor for a
 * document format, then the client uses the processor for creation of the
 * document. If the client does not know the location of the document to be
 * created, it just asks the factory to parse the document content and let the
 * factory find proper DocumentProcessor to parse it.
 */
public class TrackerDocumentFactory implements IDocumentFactory {
    private static final Logger log = Logger
            .getLogger(TrackerDocumentFactory.class);

    /**
     * Maps a format name to its processor. Content detection walks the values in HashMap order,
     * which is not insertion order, so the first processor that accepts the content wins.
     */
    private Map processors = new HashMap();

    public TrackerDocumentFactory() {
        // init the document processors:
        processors.put("xml", new XMLDocumentProcessor());
        processors.put("word", new WordDocumentProcessor());
        processors.put("excel",
                new ExcelDocumentProcessor());
        processors.put("attachment",
                new AttachmentDocumentProcessor());
    }

    /**
     * An unknown format is turned into an unchecked IllegalArgumentException, since this method
     * does not declare UnknownDocumentFormatException.
     */
    @Override
    public IDocument createDocument(IDocumentStorage docStor,
            ILocation location, String format) {
        try {
            IDocumentProcessor proc = findDocumentProcessor(format);
            return proc.createDocument(docStor, location, format);
        } catch (UnknownDocumentFormatException e) {
            throw new IllegalArgumentException("format " + format
                    + " is not supported");
        }
    }

    /**
     * Detects the format by probing the content, then parses it. A missing resource (404) is
     * reported as UnknownObjectException; any other persistence failure becomes
     * UnknownDocumentFormatException.
     */
    @Override
    public IDocument parseDocument(IDocumentStorage docStor,
            ILocation location, InputStream contentIS)
            throws UnknownDocumentFormatException, PersistenceException {
        try {

            // Detection reads the stream several times, so plain streams are wrapped to allow
            // rewinding.
            RestartableInputStream content = (contentIS instanceof RestartableInputStream)
                    ? (RestartableInputStream) contentIS
                    : new RestartableInputStream(contentIS);

            // Loop through the processor list to find one, which understands
            // given document content
            IDocumentProcessor proc = findDocumentProcessor(docStor, location,
                    content);
            if (proc == null) {
                throw new UnknownDocumentFormatException(
                        "Content from location " + location
                                + " can't be parsed, no DocumentProcessor found");
            }
            // either return a document from proc (which succeeded) or
            // throw an exception:
            content.restart();
            content.disableRestarting();

            return proc.parseDocument(docStor, location, content);
        } catch (PersistenceException e) {
            if (SVNExceptionUtils.is404(e)) {
                throw new UnknownObjectException(location);
            } else {
                throw new UnknownDocumentFormatException(
                        "Content from location " + location
                                + " can't be parsed", e);
            }
        }
    }

    /**
     * Lookup by exact format key; null is rejected and an unmapped key throws rather than
     * returning null.
     */
    @Override
    public IDocumentProcessor findDocumentProcessor(String format)
            throws UnknownDocumentFormatException {

        if (format == null) {
            throw new IllegalArgumentException("format is null");
        }

        IDocumentProcessor p = (IDocumentProcessor) processors.get(format);

        if (p == null) {
            throw new UnknownDocumentFormatException(format);
        }

        return p;
    }

    /**
     * Returns the first processor that recognises the content, or null when none does.
     */
    @Override
    public IDocumentProcessor findDocumentProcessor(IDocumentStorage docStor,
            ILocation location, RestartableInputStream content)
            throws PersistenceException {

        if (log.isDebugEnabled()) {
            log.debug("findDocumentProcessor: docStor=" + docStor
                    + ", location=" + location + ", content=" + content);
        }
        if (content == null) {
            throw new IllegalArgumentException("content is null");
        }

        // Loop through the processor list to find one, which understands
        // given document content
        for (Iterator iter = processors.values().iterator(); iter.hasNext();) {
            IDocumentProcessor p = (IDocumentProcessor) iter.next();
            // Each processor must see the stream from the start, because the previous probe may
            // have consumed part of it.
            content.restart();
            if (log.isDebugEnabled()) {
                log.debug("findDocumentProcessor: proc=" + p);
            }
            if (p.isMyDocument(docStor, location, content)) {
                if (log.isDebugEnabled()) {
                    log.debug("findDocumentProcessor: found");
                }
                return p;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("findDocumentProcessor: no success");
        }

        return null;
    }

    /**
     * True exactly when some registered processor accepts the content; the stream is left in
     * whatever position the last probe reached.
     */
    @Override
    public boolean isMyDocument(IDocumentStorage docStor, ILocation location,
            RestartableInputStream is) throws PersistenceException {
        boolean result = false;

        if (findDocumentProcessor(docStor, location, is) != null) {
            result = true;
        }

        return result;
    }



}
