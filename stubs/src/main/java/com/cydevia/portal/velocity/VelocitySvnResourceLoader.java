// Stand-in for the portal's Velocity resource loader that reads templates from the repository.
package com.cydevia.portal.velocity;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Templates are named by their path in the default repository ("/" is added in front of a relative name) and read at
 * the configured revision (the newest where none is set). What was read is kept in the configured cache, keyed by
 * name; the repository content of a revision does not change, so cached templates are never modified.
 */
public class VelocitySvnResourceLoader extends ResourceLoader {

    private static final String NAME = "svn";

    private String revision;
    private Map<String, byte[]> cache;

    /** Adds this loader (after the ones configured) for the revision, with the cache shared by the engines. */
    public static void putToConfiguration(ExtendedProperties configuration, String projectID, String revision, Map<String, byte[]> cache) {
        configuration.addProperty(RuntimeConstants.RESOURCE_LOADER, NAME);
        configuration.setProperty(NAME + ".resource.loader.class", VelocitySvnResourceLoader.class.getName());
        if (projectID != null) {
            configuration.setProperty(NAME + ".resource.loader.project", projectID);
        }
        if (revision != null) {
            configuration.setProperty(NAME + ".resource.loader.revision", revision);
        }
        // not "cache", which is Velocity's own switch of its resource cache
        configuration.setProperty(NAME + ".resource.loader.contents", cache);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void init(ExtendedProperties configuration) {
        revision = configuration.getString("revision");
        Object c = configuration.get("contents");
        cache = c instanceof Map ? (Map<String, byte[]>) c : new java.util.HashMap<String, byte[]>();
    }

    @Override
    public InputStream getResourceStream(String source) throws ResourceNotFoundException {
        byte[] content = cache.get(source);
        if (content == null) {
            content = read(source);
            cache.put(source, content);
        }
        return new ByteArrayInputStream(content);
    }

    private byte[] read(String source) {
        IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        if (repositoryService == null) {
            throw new ResourceNotFoundException("No repository for " + source);
        }
        ILocation location = Location.getLocation("default", source.startsWith("/") ? source : "/" + source, revision);
        IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection("default");
        if (!connection.exists(location) || !connection.isFile(location)) {
            throw new ResourceNotFoundException("No template " + source + " in the repository");
        }
        try (InputStream in = connection.getContent(location)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new ResourceNotFoundException("Cannot read " + source + ": " + e.getMessage());
        }
    }

    @Override
    public boolean isSourceModified(Resource resource) {
        return false;
    }

    @Override
    public long getLastModified(Resource resource) {
        return 0;
    }
}
