/*
 * Reads and writes the tests configuration at a repository location, passing the XML work to
 * TestsConfigurationSerializer. Reading opens a read-only connection and deserializes the whole
 * file. Writing serializes either the full configuration or only its test-runs part, depending on
 * the location's last path component. A failure on either path is wrapped in
 * RepositoryConfigurationException together with the location.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.platform.service.repository.IRepositoryConnection;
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

public class TestsConfigurationDataHandler extends AbstractDataHandler {

    @Override
    public Object readLocation(ILocation location, IDataHandlerContext context) {
        return this.parseLocation(location, context.getRepositoryService());
    }
    
    /**
     * Only a list of exactly one location is parsed; null, empty or longer lists give null, since
     * no merging is done.
     */
    @Override
    public Object readLocations(List locations, IDataHandlerContext context) {
        if(locations != null && locations.size() == 1) {
            ILocation loc = (ILocation)locations.get(0);
            return this.parseLocation(loc, context.getRepositoryService());
        }
        
        return null;
    }
    
    /**
     * Returns null when the location does not exist, otherwise the deserialized
     * TestsConfiguration.
     */
    private Object parseLocation(ILocation location, IRepositoryService repositoryService) {
        try {
            IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(location);
            if(!conn.exists(location)) {
                return null;
            } else {
                InputStream in = conn.getContent(location);
                TestsConfigurationSerializer serializer = new TestsConfigurationSerializer();
                return serializer.deserialize(in);
            }
        } catch (Exception e) {
            throw new RepositoryConfigurationException(location, e);
        }
    }
    
    /**
     * A hyphen in the last path component marks a type-specific file.
     */
    private boolean isTypeSpecific(@NotNull ILocation location) {
        return location.getLastComponent().contains("-");
    }
    
    /**
     * Always returns null, so configurations are never combined.
     */
    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        return null;
    }
    
    /**
     * Writes through a read-write connection to the location's repository; the content is built
     * fully in memory before setContent is called.
     */
    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        try {
            IRepositoryConnection connection = context.getRepositoryService().getConnection(location.getRepositoryName());
            InputStream content = this.processConfig(location, data);
            connection.setContent(location, content);
        } catch (Exception e) {
            throw new RepositoryConfigurationException(location, e);
        }
    }
    
    @NotNull
    private InputStream processConfig(@NotNull ILocation location, @NotNull Object data) throws Exception {
        TestsConfiguration config = (TestsConfiguration) data;
        TestsConfigurationSerializer serializer = new TestsConfigurationSerializer();
        @SuppressWarnings("resource")
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        if (isTypeSpecific(location)) {
            serializer.serialize(config.getTestRunsConfiguration(), writer);
        } else {
            serializer.serialize(config, writer);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Both inherited hooks throw UnsupportedOperationException; reads and writes go through
     * readLocation and writeLocation instead.
     */
    @Override
    protected InputStream processConfig(Object data) throws Exception {
        throw new UnsupportedOperationException();
    }
   
    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        throw new UnsupportedOperationException();
    }
}
