/*
 * Round-trip template backed either by bytes held in memory or by a repository location. In
 * getContent the bytes win; the location is read on each call only when no bytes were given, and
 * only the location supplies a file name.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RoundTripTemplate implements IWordRoundTripService.IRoundTripTemplate {

    private ILocation location;
    /**
     * Null when the template was built from a location.
     */
    private byte[] bytes;

    public RoundTripTemplate(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The template of the stream's content, read (and closed) here. */
    public RoundTripTemplate(InputStream content) {
        try {
            // The whole stream is read at once, so getContent can return a fresh stream every
            // time; a read failure becomes an IllegalStateException.
            this.bytes = StreamUtils.suckStreamThenClose(content);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the template: " + e.getMessage(), e);
        }
    }

    public RoundTripTemplate(ILocation location) {
        this.location = location;
    }

    @Override
    public String getFileName() {
        // Null for templates built from bytes or from a stream.
        return location != null ? location.getLastComponent() : null;
    }

    @Override
    public InputStream getContent() {
        return bytes != null ? new ByteArrayInputStream(bytes) : getLocationContent();
    }

    private InputStream getLocationContent() {
        try {
            IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
            IRepositoryConnection connection = repoService.getConnection(location);
            // A missing location yields null rather than an exception, as does any failure below,
            // which is logged instead.
            if (!connection.exists(location)) {
                return null;
            }
            return connection.getContent(location);
        } catch (Exception e) {
            Logger.getLogger(RoundTripTemplate.class).error("Failed to read template location: " + location, e);
            return null;
        }
    }
}
