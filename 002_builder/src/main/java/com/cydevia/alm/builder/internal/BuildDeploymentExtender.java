/*
 * Build extender that records deployments. During execute it asks BIRDeployer for the deployments
 * of every build artifact in the context and drops repeats with the same label and location. For
 * each remaining pair it adds one BuildDeploymentArtifact structure to the build's deployed
 * artifacts. The data service must be injected before execute runs, since each structure is
 * created through it; postExecute does nothing.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildDeploymentArtifact;
import com.cydevia.alm.builder.spi.BIRDeployer;
import com.cydevia.alm.builder.spi.IBuildExtender;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifactRepository;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BuildDeploymentExtender implements IBuildExtender {
    
    private IDataService dataService;

    @SuppressWarnings("unused")
    public void setDataService(IDataService dataService) {
        this.dataService = dataService;
    }
    
    public void execute( IExtenderContext context ) {
        List deployments = new ArrayList();

        IContextualBuildArtifactRepository ctxRepo = context.getContextualBuildArtifactRepository();

        for ( Iterator iter = context.getBuildArtifacts().iterator(); iter.hasNext(); ) {
            IBuildArtifact artifact = (IBuildArtifact) iter.next();
            // BIRDeployer reads deployments from the contextual form of an artifact, so each model
            // artifact is first mapped through the contextual repository.
            IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact( artifact );
            deployments.addAll( BIRDeployer.getBIRDeployments( ctxArtifact ) );
        }
        
        // Holds the keys already turned into structures, so the first deployment with a given
        // label and location wins; for example, two deployments both labelled app at the same
        // location produce one structure.
        final Set deployedKeys = new HashSet();
        for ( final Iterator deplItr = deployments.iterator(); deplItr.hasNext(); ) {
            final BIRDeployer.IBuildDeploymentArtifact depl = (BIRDeployer.IBuildDeploymentArtifact) deplItr.next();
            BuildDeploymentArtifactKey deplKey = new BuildDeploymentArtifactKey( depl );
            if ( deployedKeys.contains( deplKey ) ) continue;
            deployedKeys.add( deplKey );

            IBuild build = context.getBuild(); 
            // Created in the build's context with an empty property map and then filled from the
            // BIRDeployer entry; the loop reads BIRDeployer's nested deployment type and writes
            // the model's deployment type, which are different types.
            IBuildDeploymentArtifact deplArtifact = (IBuildDeploymentArtifact) dataService.createStructureForTypeId( build, "BuildDeploymentArtifact", new HashMap() );
            deplArtifact.setLabel( depl.getLabel() );
            deplArtifact.setLocation( depl.getLocation() );
            build.getDeployedArtifacts().add( deplArtifact );
        }
    }

    @SuppressWarnings("unused")
    public void postExecute( IExtenderContext context ) {
        // empty 
    }
    
    /**
     * Value key for the deduplicating set: two keys are equal when label and location are both
     * equal, and two nulls count as equal.
     */
    private static final class BuildDeploymentArtifactKey {
        
        private final String label;
        private final ILocation location;
        
        public BuildDeploymentArtifactKey( BIRDeployer.IBuildDeploymentArtifact deplArtifact ) {
            this.label = deplArtifact.getLabel();
            this.location = deplArtifact.getLocation();
        }

        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals( Object obj ) {
            if ( this == obj )
                return true;
            if ( obj == null )
                return false;
            if ( getClass() != obj.getClass() )
                return false;
            BuildDeploymentArtifactKey other = (BuildDeploymentArtifactKey) obj;
            if ( label == null ) {
                if ( other.label != null )
                    return false;
            } else if ( !label.equals( other.label ) )
                return false;
            if ( location == null ) {
                if ( other.location != null )
                    return false;
            } else if ( !location.equals( other.location ) )
                return false;
            return true;
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Standard 31-based combination that matches equals; a key with both fields null
            // hashes to 31 * 31 = 961.
            result = prime * result + ((label == null) ? 0 : label.hashCode());
            result = prime * result + ((location == null) ? 0 : location.hashCode());
            return result;
        }
        
    }

}
