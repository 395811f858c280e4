/*
 * Registers build extenders together with the set of hooks each serves. For a requested hook set
 * it returns the extenders registered for all of those hooks, in registration order.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.spi.ConfigurationBuildExtender;
import com.cydevia.alm.builder.spi.IBuildExtender;
import com.cydevia.alm.builder.spi.IBuildExtenderRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuildExtenderRepository implements IBuildExtenderRepository {
    
    public List getExtenders( Set hooks ) {
        List ret = new ArrayList();
        // Iterating a synchronized map still needs the map's own lock held, otherwise a concurrent
        // register could disturb the iteration.
        synchronized ( extenders ) {
            for ( Iterator iter = extenders.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                IBuildExtender extender = (IBuildExtender) entry.getKey();
                Set extenderHooks = (Set) entry.getValue();
                // Extender A with hooks {pre, post} matches a request for {post} but not one for
                // {pre, other}; an empty request matches every extender.
                if ( extenderHooks.containsAll( hooks ) ) {
                    ret.add( extender );
                }
            }
        }
        return Collections.unmodifiableList( ret );
    }

    private Map extenders = Collections.synchronizedMap( new LinkedHashMap() );
            
    public void registerExtender(IBuildExtender extender, Set hooks) {
        if ( extender == null ) throw new IllegalArgumentException( "extender is null" );
        if ( hooks == null ) throw new IllegalArgumentException( "hooks is null" );
        
        // The hooks are copied, so later changes to the caller's set have no effect; registering
        // an extender again replaces its hooks but keeps its original position in the
        // LinkedHashMap.
        extenders.put( extender, new HashSet( hooks ) );
    }

    public void unregisterExtender( IBuildExtender extender ) {
        if ( extender == null ) throw new IllegalArgumentException( "extender is null" );
        
        extenders.remove( extender );
    }
    
    public void setBuildExtenders( List extenders ) {
        if ( extenders == null ) throw new IllegalArgumentException( "extenders is null" );

        for ( Iterator iter = extenders.iterator(); iter.hasNext(); ) {
            ConfigurationBuildExtender extender = (ConfigurationBuildExtender) iter.next();
            // Each element must be a ConfigurationBuildExtender; its service is registered with
            // its hook set, on top of any existing registrations.
            registerExtender( extender.getService(), extender.getHooksSet() );
        }
        
    }

}
