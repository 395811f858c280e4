/*
 * Serves OSLC discovery over JAX-RS: one catalog listing a service provider per resolvable
 * project, and a per-project service provider returned either as RDF/XML text or as an object for
 * JSON. Request and response arrive per instance through @Context, and the tracker service and the
 * work item manager factory arrive by setter injection. Both must be set before any endpoint runs.
 * Each endpoint adds the OSLC-Core-Version header to the response.
 */
package com.cydevia.alm.oslc.provider;

import com.google.inject.Inject;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFWriter;
import com.cydevia.alm.oslc.internal.OslcClientImpl;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.config.Configuration;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.core.model.ServiceProvider;
import org.eclipse.lyo.oslc4j.core.model.ServiceProviderCatalog;
import org.eclipse.lyo.oslc4j.provider.jena.ErrorHandler;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;
import org.eclipse.lyo.oslc4j.provider.jena.RdfXmlAbbreviatedWriter;
import org.jetbrains.annotations.NotNull;

@Path( "/" )
public class ServiceProviderCatalogResource {
    
    private ITrackerService trackerService;
    
    private IWorkItemManagerFactory workItemManagerFactory;
    
    @NotNull
    private final Request request;
    
    @NotNull
    private final HttpServletResponse response;
    
    @NotNull
    private static final Logger log = Logger.getLogger( OslcClientImpl.class );

    /**
     * The request is passed on to every work item manager that the endpoints create.
     */
    public ServiceProviderCatalogResource( @Context @NotNull Request request, @Context @NotNull HttpServletResponse response) {
        
        this.request = request;
        this.response = response;
    }
    
    @Inject
    public void setTrackerService( @NotNull ITrackerService trackerService ) {
    
        this.trackerService = trackerService;
    }
    
    @Inject
    public void setWorkItemManagerFactory( @NotNull IWorkItemManagerFactory workItemManagerFactory ) {
    
        this.workItemManagerFactory = workItemManagerFactory;
    }
    
    @Path( "catalog" )
    @GET
    @Produces( { "application/rdf+xml", "application/xml", "application/json" } )
    @NotNull
    public ServiceProviderCatalog getCatalog() {
        
        addOslcVersion();
        
        IPObjectList deepContainedProjects = trackerService.getProjectsService().getRootProjectGroup().getDeepContainedProjects();
        
        ServiceProviderCatalog catalog = new ServiceProviderCatalog();
        try {
            OslcUris configuration = OslcUris.getInstance();
            catalog.setAbout( configuration.getCatalogURI() );
            
            // Each flag adds its domain on its own; with all flags off the catalog lists no
            // domains.
            if (Configuration.getInstance().oslc().cmProvider()) {
                catalog.addDomain( new URI( "http://open-services.net/ns/cm#" ));
            }
            if (Configuration.getInstance().oslc().rmProvider()) {
                catalog.addDomain( new URI( "http://open-services.net/ns/rm#" ));
            }
            if (Configuration.getInstance().oslc().coreTeamcenterProvider()) {
                catalog.addDomain( new URI( "http://www.plm.automation.siemens.com/ldf#" ));
            }
            
            for ( Object object : (Collection<?>) deepContainedProjects ) {
                IProject child = (IProject) object;
                
                // Unresolvable projects are skipped, so the catalog lists only projects it can
                // resolve.
                if ( child.isUnresolvable() ) {
                    continue;
                }
                
                // Providers built here do not have initializeServices called on them, unlike the
                // one returned by getServiceProviderJSON.
                catalog.addServiceProvider( new ServiceProviderResource( workItemManagerFactory.createWorkItemManager( trackerService.getTrackerProject( child ), request ) ) );
            }
            
        } catch ( URISyntaxException ex ) {
            
            // A URISyntaxException from the URI constructors is rethrown unchecked.
            throw new RuntimeException( ex );
        }
        
        return catalog;
    }

    @Path( "projects/{projectId}" )
    @GET
    @Produces( { "application/rdf+xml", "application/xml" } )
    @NotNull
    public String getServiceProviderRDF( @PathParam( "projectId" ) @NotNull String projectId ) {
        
        ServiceProvider serviceProviderResource = getServiceProviderJSON( projectId );
    
        String rdfString;
        try {
            
            Model model = JenaModelHelper.createJenaModel( new Object[] { serviceProviderResource } );
            
            RDFWriter writer = new RdfXmlAbbreviatedWriter();
            writer.setProperty( "showXmlDeclaration", "false" );
            writer.setErrorHandler( new ErrorHandler() );
            
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            writer.write( model, os, null );
            rdfString = new String( os.toByteArray(), StandardCharsets.UTF_8 );
        } catch ( Exception e ) {
            
            // The failure is logged with its cause, then replaced by a RuntimeException that
            // carries only a fixed message.
            log.error( e.getMessage(), e );
            
            throw new RuntimeException( "Error while generating RDF content." );
        }
        
        return rdfString;
    }

    @Path( "projects/{projectId}" )
    @GET
    @Produces( { "application/json" } )
    @NotNull
    public ServiceProvider getServiceProviderJSON( @PathParam( "projectId" ) @NotNull String projectId ) {
        
        ServiceProviderResource providerResource = getServiceProviderResource( projectId );
        // Services are initialized before the provider is returned, so both project formats
        // include them.
        providerResource.initializeServices();
        return providerResource;
    }

    /**
     * Having no HTTP method annotation, this works in JAX-RS as a sub-resource locator for the
     * project path. It is also the common lookup behind both project endpoints.
     */
    @SuppressWarnings( "null" )
    @Path( "projects/{projectId}" )
    @NotNull
    public ServiceProviderResource getServiceProviderResource( @PathParam( "projectId" ) @NotNull String projectId ) {
        
        addOslcVersion();
        
        ITrackerProject project = trackerService.getTrackerProject( projectId );
        
        // An unresolvable project id answers 404 Not Found.
        if ( project.isUnresolvable() ) {
            
            throw new WebApplicationException( Response.Status.NOT_FOUND );
        }
        
        return new ServiceProviderResource( workItemManagerFactory.createWorkItemManager( project, request ) );
    }
    
    private void addOslcVersion() {
        
        // addHeader appends rather than replaces, so a second call in one request would send the
        // header twice; each endpoint shown reaches this once.
        response.addHeader( "OSLC-Core-Version", "2.0" );
    }
    
}
