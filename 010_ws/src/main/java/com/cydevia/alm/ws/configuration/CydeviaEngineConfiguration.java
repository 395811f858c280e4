package com.cydevia.alm.ws.configuration;

import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.alm.ws.encoding.PrimitiveTypeResolver;
import com.cydevia.alm.ws.encoding.reference.ReferenceTypeResolver;
import com.cydevia.alm.ws.encoding.struct.StructTypeResolver;
import com.cydevia.alm.ws.encoding.typedlist.ListTypeResolver;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.ConfigurationException;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.Handler;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.handlers.soap.SOAPService;

/**
 * Enhances the default {@link EngineConfiguration} with the cydevia types. To make sure
 * enhancement is used, we also have to use this class with
 * {@link CydeviaEngineConfigurationFactory}.
 * 
 * 
 */
public class CydeviaEngineConfiguration implements EngineConfiguration {

    /**
     * All EngineConfiguration calls except configureEngine are forwarded unchanged to this
     * delegate.
     */
    private EngineConfiguration delegate;

    /**
     * Wraps the given configuration.
     */
    public CydeviaEngineConfiguration(EngineConfiguration delegate) {
        this.delegate = delegate;
    }

    /**
     * This method is used by AxisServer for configuation. This is where we add our metadata
     * 
     * <code>
     * void configureEngine(AxisServer server)
     *          throws ConfigurationException</code>
     */
    public void configureEngine(AxisEngine engine) throws ConfigurationException {
        // The delegate runs first, so the AXIS type mapping registry exists before the Cydevia
        // mappings are added to it.
        delegate.configureEngine(engine);
        // cydevia types has to be registered AFTER axis.
        CydeviaTypeResolverRegistry registry = CydeviaTypeResolverRegistry.getInstance();
        // The resolvers are registered in a fixed order: struct, reference, primitive, then list.
        try {
            registry.registerITypeResolver(new StructTypeResolver());
            registry.registerITypeResolver(new ReferenceTypeResolver());
            registry.registerITypeResolver(new PrimitiveTypeResolver());
            registry.registerITypeResolver(new ListTypeResolver());
            // The resolvers are fed into the delegate's type mapping registry, the same one
            // getTypeMappingRegistry returns.
            registry.initializeAxisTypeMapping(delegate.getTypeMappingRegistry());
        } catch (RuntimeException e) {
            // On any failure the shared singleton registry is reset, so a later configureEngine
            // call starts without half-registered resolvers, and the error is rethrown.
            registry.reset();
            throw e;
        } catch (ConfigurationException e) {
            // Same reset for checked configuration errors, keeping the singleton consistent before
            // rethrowing.
            registry.reset();
            throw e;
        }
    }

    /**
     * <code>
     * Iterator getDeployedServices()
     *          throws ConfigurationException</code>
     */
    public Iterator getDeployedServices() throws ConfigurationException {
        return delegate.getDeployedServices();
    }


    /**
     * <code>
     * Hashtable getGlobalOptions()
     *          throws ConfigurationException</code>
     */
    public Hashtable getGlobalOptions() throws ConfigurationException {
        return delegate.getGlobalOptions();
    }

    /**
     * <code>
     * Handler getGlobalRequest()
     *          throws ConfigurationException</code>
     */
    public Handler getGlobalRequest() throws ConfigurationException {
        return delegate.getGlobalRequest();
    }

    /**
     * <code>
     * Handler getGlobalResponse()
     *          throws ConfigurationException</code>
     */
    public Handler getGlobalResponse() throws ConfigurationException {
        return delegate.getGlobalResponse();
    }

    /**
     * <code>
     * Handler getHandler(QName qname)
     *          throws ConfigurationException</code>
     */
    public Handler getHandler(QName qname) throws ConfigurationException {
        return delegate.getHandler(qname);
    }

    /**
     * <code>
     * List getRoles()</code>
     */
    public List getRoles() {
        return delegate.getRoles();
    }

    /**
     * <code>
     * SOAPService getService(QName qname)
     *          throws ConfigurationException</code>
     */
    public SOAPService getService(QName qname) throws ConfigurationException {
        return delegate.getService(qname);
    }

    /**
     * <code>
     * SOAPService getServiceByNamespaceURI(String namespace)
     *          throws ConfigurationException</code>
     */
    public SOAPService getServiceByNamespaceURI(String namespace) throws ConfigurationException {
        return delegate.getServiceByNamespaceURI(namespace);
    }

    /**
     * <code>
     * Handler getTransport(QName qname)
     *          throws ConfigurationException</code>
     */
    public Handler getTransport(QName qname) throws ConfigurationException {
        return delegate.getTransport(qname);
    }

    /**
     * <code>
     * TypeMappingRegistry getTypeMappingRegistry()
     *          throws ConfigurationException</code>
     */
    public TypeMappingRegistry getTypeMappingRegistry() throws ConfigurationException {
        return delegate.getTypeMappingRegistry();
    }

    /**
     * <code>
     * void writeEngineConfig(AxisEngine engine)
     *          throws ConfigurationException</code>
     */
    public void writeEngineConfig(AxisEngine engine) throws ConfigurationException {
        delegate.writeEngineConfig(engine);

    }


}
