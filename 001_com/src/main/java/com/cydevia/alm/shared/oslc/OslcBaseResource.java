/*
 * Wraps a generic OSLC resource at a URI so it can be loaded through the OAuth-aware resource base
 * class. On the server the resource is fetched as BaseResource and reduced to an
 * OslcBaseResourceModel. That model holds the resource's about URI and its RDF types as ASCII
 * strings. initializeResource loads the resource through OAuthHelper and copies the result into
 * this instance.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.oslc.internal.model.BaseResource;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.oslc.model.OslcBaseResourceModel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcBaseResource extends AbstractOAuthResource<OslcBaseResourceModel>
{
    private static final long serialVersionUID = 1L;

    private OslcBaseResource()
    {
        // Empty private constructor for GWT serialization
    }
    
    public OslcBaseResource(@NotNull String uri)
    {
        super(uri);
    }
    @Override
    @GwtIncompatible
    protected @NotNull Class<? extends AbstractResource> getServerSideType()
    {
        return BaseResource.class;
    }

    @Override
    @GwtIncompatible
    protected @Nullable OslcBaseResourceModel convertToClientType(@Nullable AbstractResource result)
    {
        // A null server result yields a null model.
        if(result != null){
            OslcBaseResourceModel model = new OslcBaseResourceModel(result.getAbout().toASCIIString());
            // Types are copied in the order the resource returns them.
            for(URI rdfType: result.getTypes())
            {
                model.getTypes().add(rdfType.toASCIIString());
            }
            
            return model;
        }
         
        return null;
    }

    public void initializeResource(@NotNull final UiContext context, @NotNull final RPCCallback initializeCallback)
    { 
        OAuthHelper.initialize(context, this, true, new RPCCallback<OslcBaseResource>(){

            @Override
            public void callback(OslcBaseResource result)
            {
                // initializeCallback is called only for a non-null result, with null as its
                // argument; a null result leaves it uncalled.
                if(result != null){
                    // Takes over the loaded resource from the returned copy, because the RPC
                    // result is a different instance from this one.
                    OslcBaseResource.this.resource = result.resource;
                    initializeCallback.callback(null);
                }
            }});
        
    }
}
