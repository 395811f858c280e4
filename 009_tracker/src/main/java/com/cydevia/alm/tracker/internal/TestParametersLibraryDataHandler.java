/*
 * Reads and writes the test parameters library that is stored as XML at a repository location.
 * Reading goes from readLocation or readLocations through parseLocation, which opens a read-only
 * connection and hands the content to TestParametersLibrarySerializer. Writing goes through
 * processConfig, which serializes a ParametersLibraryImpl back into an in-memory UTF-8 stream.
 * Both directions create their own serializer per call, so the handler holds no state between
 * calls.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestParametersLibraryDataHandler extends AbstractDataHandler {
    @Override
    public Object readLocation(ILocation location, IDataHandlerContext context) {
        return parseLocation(location, context.getRepositoryService());
    }

    @Override
    public Object readLocations(List locations, IDataHandlerContext context) {
        // Only a single location is accepted: a null list, an empty list or a list of two
        // locations all give null, so several libraries are never merged into one.
        if (locations == null || locations.size() != 1) return null;
        ILocation loc = (ILocation) locations.get(0);
        return parseLocation(loc, context.getRepositoryService());
    }

    @Nullable
    private ParametersLibraryImpl parseLocation(@NotNull ILocation location, @NotNull IRepositoryService repositoryService) {
        // Yields null when the location has nothing stored there; otherwise the stream is
        // deserialized, so a malformed document surfaces as an exception rather than as null.
        try {
            IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(location);
            if (!conn.exists(location)) {
                return null;
            }
            InputStream input = conn.getContent(location);
            TestParametersLibrarySerializer serializer = new TestParametersLibrarySerializer();
            return serializer.deserialize(input);
        } catch (Exception e) {
            throw new RepositoryConfigurationException(location, e);
        }
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        return null;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        ParametersLibraryImpl config = (ParametersLibraryImpl) data;
        TestParametersLibrarySerializer serializer = new TestParametersLibrarySerializer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer's charset must match the encoding named in the header written below, or
        // non-ASCII parameter text would be stored under the wrong declaration.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        writer.write(header);
        serializer.serialize(config, writer);
        // OutputStreamWriter buffers characters, so without this flush the byte array taken on the
        // next line could miss the end of the document.
        writer.flush();
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        return null;
    }
}
