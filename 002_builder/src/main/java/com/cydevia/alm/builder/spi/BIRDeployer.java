/*
 * Static helpers that keep a list of BIR deployments attached to a contextual build artifact under
 * one key. addBIRDeployments creates that list on first use and appends to it. getBIRDeployments
 * returns a read-only snapshot of the list.
 */
package com.cydevia.alm.builder.spi;

import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BIRDeployer {
    
    /**
     * Attached-value key shared by both helpers.
     */
    private static final String ATTACHED_VALUE_BIR_DEPLOYMENTS = "bir.deployments";
    
    /**
     * One deployable item: a label and a repository location.
     */
    public interface IBuildDeploymentArtifact {
        String getLabel();
        
        ILocation getLocation();
    }
    
    /**
     * Holds static helpers only; no instances are created.
     */
    private BIRDeployer() {
        //hidden constructor
    }
    
    /**
     * A null artifact throws IllegalArgumentException. The result is a copy, so later additions do
     * not show through; with no deployments attached it is the immutable empty list.
     */
    public static List getBIRDeployments(IContextualBuildArtifact artifact) {
        if (artifact == null) {
            throw new IllegalArgumentException("artifact is null");
        }
        List artifactDeployments = (List) artifact.getAttachedValue(ATTACHED_VALUE_BIR_DEPLOYMENTS);
        if (artifactDeployments != null) {
            return Collections.unmodifiableList(new ArrayList(artifactDeployments));
        } else {
            return Collections.EMPTY_LIST;
        }
    }
    
    /**
     * Both arguments must be non-null. The list is created and attached before appending, so later
     * calls add to the same list. Duplicates are kept and element types are not checked.
     */
    public static void addBIRDeployments(IContextualBuildArtifact artifact, List deployments) {
        if (artifact == null) {
            throw new IllegalArgumentException("artifact is null");
        }
        if (deployments == null) {
            throw new IllegalArgumentException("deployments is null");
        }
        List artifactDeployments = (List) artifact.getAttachedValue(ATTACHED_VALUE_BIR_DEPLOYMENTS);
        if (artifactDeployments == null) {
            artifactDeployments = new ArrayList();
            artifact.addAttachedValue(ATTACHED_VALUE_BIR_DEPLOYMENTS, artifactDeployments);
        }
        artifactDeployments.addAll(deployments);
    }
    

}
