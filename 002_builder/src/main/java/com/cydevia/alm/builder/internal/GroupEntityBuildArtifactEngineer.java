/*
 * Builds an aggregator POM for a group build artifact, with packaging "pom", version
 * "1.0-SNAPSHOT", and one module per contained artifact whose local POM is named pom.xml. Module
 * locations come from each contained artifact's "local.pom" attached value, so contained artifacts
 * must have produced their POMs first. The generated file is then attached under the same key so
 * enclosing groups can use it. The other engineer operations add nothing for this type.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifactRepository;
import com.cydevia.alm.builder.spi.POMFileHelper;
import com.cydevia.core.util.variables.ObjectHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.maven.model.Model;

public class GroupEntityBuildArtifactEngineer
    implements IBuildArtifactEngineer
{
    private static final Logger log = Logger.getLogger(GroupEntityBuildArtifactEngineer.class);
    
    public static final String BUILD_ARTIFACT_TYPE = "_group_entity";

    /**
     * If present, real artifacts are left out of the generated POM (only group entities are put into it).
     */
    public static final String ATTACHED_VALUE_EXCLUDE_REAL_ARTIFACTS = "exclude.real.artifacts";

    public void amendBuildArtifact(IEngineeringContext context)
        throws GenericBuilderException
    {
    }

    public File createPOMFile(IEngineeringContext context, String buildDescriptorName, String calculationDescriptorName, File localDir)
        throws GenericBuilderException
    {
        IContextualBuildArtifactRepository ctxRepo = context.getContextualBuildArtifactRepository();
        IContextualBuildArtifact ctxArtifact = context.getContextualBuildArtifact();
        // A missing attached value counts as false, so real artifacts are included by default.
        boolean excludeRealArtifacts = ObjectHelper.getPBoolean(ctxArtifact.getAttachedValue(ATTACHED_VALUE_EXCLUDE_REAL_ARTIFACTS), false);
        
        IBuildArtifact artifact = ctxArtifact.getBuildArtifact();
        Model pom = new Model();
        pom.setModelVersion("4.0.0");
        pom.setGroupId(artifact.getGroupId());
        pom.setArtifactId(artifact.getArtifactId());
        pom.setPackaging("pom");
        pom.setVersion("1.0-SNAPSHOT");
        // Gives names such as "g:a:tag", made of group id, artifact id and repository tag.
        pom.setName(artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getRepositoryTag());

        List containedArtifacts = artifact.getContainedArtifacts();
        for (Iterator iter = containedArtifacts.iterator(); iter.hasNext();)
        {
            IBuildArtifact containedArtifact = (IBuildArtifact)iter.next();
            // With exclusion on, only nested group entities, whose type is BUILD_ARTIFACT_TYPE,
            // become modules.
            if (excludeRealArtifacts && !BUILD_ARTIFACT_TYPE.equals(containedArtifact.getType()))
            {
                continue;
            }
            IContextualBuildArtifact ctxContainedArtifact = ctxRepo.getContextualBuildArtifact(containedArtifact);
            File containedPOMFile = (File)ctxContainedArtifact.getAttachedValue("local.pom");
            // A missing local POM means the contained artifact has not been processed before this
            // one; the message attributes that to a containment cycle.
            if (containedPOMFile == null)
            {
                throw new GenericBuilderException("Build artifact " + containedArtifact + " contained inside " + artifact + " lacks local POM file - probably cycle in containment hierarchy");
            }
            // POM files with other names are only logged at WARN and left out, and the build
            // continues without them.
            if (containedPOMFile.getName().equals("pom.xml"))
            {
                pom.addModule(POMFileHelper.convertPOMFileToModuleLocation(containedPOMFile, localDir));
            }
            else if (log.isEnabledFor(Level.WARN))
            {
                log.warn("Build artifact " + containedArtifact.getGroupId() + ":" + containedArtifact.getArtifactId() + " will not be part of calculation hierarchy, because its POM file has non-standard name: " + containedPOMFile.getName());
            }
        }
        File pomFile = new File(localDir, "pom.xml");
        try
        {
            POMFileHelper.savePOM(pom, pomFile);
        }
        catch (IOException e)
        {
            throw new GenericBuilderException("Error occured while trying to create POM file " + pomFile, e);
        }
        // Attaching the written file under "local.pom" lets an enclosing group include this one as
        // a module.
        ctxArtifact.addAttachedValue("local.pom", pomFile);
        return pomFile;
    }

    /**
     * No goals are derived for this type; the result is null, not an empty list.
     */
    public List deriveMavenGoals(IEngineeringContext context, String buildName)
    {
        return null;
    }

    public Collection expandDerivedBuildDeploymentDefinition(IEngineeringContext context, IBuildDescriptor.IDerivedBuildDeploymentDefinition derivedDef)
    {
        return Collections.EMPTY_LIST;
    }
}
