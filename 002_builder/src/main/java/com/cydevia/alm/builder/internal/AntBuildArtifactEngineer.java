/*
 * Reads an Ant build file from the source repository to describe an artifact, then turns the
 * artifact's build properties into an Ant plugin task configuration. amendBuildArtifactInternal
 * takes the Ant file path from the configuration, or build.xml if none is given, and parses that
 * file. It copies the file's name and description onto the artifact, registers the file for
 * aggregation and stores the path as a type-specific value. fillAntPluginConfiguration and
 * getPOMFileFolder both read that stored path back, so they rely on amendment having run for the
 * same artifact.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.spi.AbstractNonMavenBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.BuildPropertiesHelper;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IPreparedBuildArtifact;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Ant build artifact engineer.
 */
public class AntBuildArtifactEngineer extends AbstractNonMavenBuildArtifactEngineer
{
    /**
     * Ant build artifact type.
     */
    public static final String BUILD_ARTIFACT_TYPE = "ant";

    /**
     * Name of Ant file in build artifact type specific value.
     */
    private static final String DATA_KEY_ANT_FILE = "antFile";

    /**
     * Default name of Ant file.
     */
    public static final String DEFAULT_ANT_FILE = "build.xml";

    /**
     * Name of Ant file element in configuration.
     */
    private static final String ELEM_ANT_FILE = "antFile";

    /** Name attribute name */
    private static final String ATTR_NAME = "name";

    /** Description element name */
    private static final String ELEM_DESCRIPTION = "description";

    /**
     * Targets to be built on this item.
     * 
     * Without 'property name prefix'.
     */
    private static final String BUILD_CONFIG_ANT_TARGETS = "ant.targets";

    /** Prefix for taskdefs definition inside properties */
    private static final String BUILD_CONFIG_ANT_TASKDEF_PREFIX = "ant.taskdef.";

    @Override
    protected void amendBuildArtifactInternal(IBuildArtifactEngineer.IEngineeringContext context) throws GenericBuilderException
    {
        ISourceRepository sourceRepo = context.getSourceRepository();
        IPreparedBuildArtifact artifact = context.getPreparedBuildArtifact();

        String description = null;
        String label = null;

        // The default stays unless the configuration has an antFile element, because
        // getElementValue receives the current value as its fallback.
        String antFile = DEFAULT_ANT_FILE;

        Element config = artifact.getConfiguration();
        if (config != null)
        {
            antFile = DOMHelper.getElementValue(config, ELEM_ANT_FILE, antFile);
        }

        ILocation relAntFileLocation = Location.getLocation(antFile);
        // The relative form is kept for the aggregation resource below, while the absolute form,
        // resolved against the artifact's base location, is used for reading.
        ILocation absAntFileLocation = relAntFileLocation.getAbsoluteLocation(artifact.getBaseLocation());

        Document antFileXML;
        try
        {
            InputStream antFileStream = sourceRepo.readFile(absAntFileLocation);
            antFileXML = DOMHelper.parseDocument(antFileStream, null);
        }
        catch (Exception e)
        {
            // Any failure, whether reading or XML parsing, is reported as one builder exception
            // that names the absolute location.
            throw new GenericBuilderException("Unable to read from " + absAntFileLocation, e);
        }

        // Both values start as null and change only if the root element has a name attribute or a
        // description child, so the guards below leave the artifact's existing label and
        // description in place otherwise.
        label = DOMHelper.getAttributeValue(antFileXML.getDocumentElement(), ATTR_NAME, label);
        description = DOMHelper.getElementValue(antFileXML.getDocumentElement(), ELEM_DESCRIPTION, description);

        if (description != null)
        {
            artifact.setDescription(description);
        }
        if (label != null)
        {
            artifact.setLabel(label);
        }

        artifact.addAggregationResource(createSingleFileDeploymentDefinitionForAggregation(relAntFileLocation));
        // The raw configured string is stored, not the resolved location, so later steps derive
        // both the file name and its folder from it.
        artifact.setTypeSpecificValue(DATA_KEY_ANT_FILE, antFile);
    }

    /**
     * Builds one tasks element. It holds a property element for every build property, then one
     * taskdef element per distinct taskdef name, and finally an ant element naming the Ant file
     * with any configured targets.
     */
    @Override
    protected void fillAntPluginConfiguration(IBuildArtifactEngineer.IEngineeringContext context, String buildDescriptorName,
	    String calculationDescriptorName, File localDir, Xpp3Dom antPluginConfig) throws GenericBuilderException
    {
        IContextualBuildArtifact artifact = context.getContextualBuildArtifact();
        String antFile = artifact.getBuildArtifact().getTypeSpecificValue(DATA_KEY_ANT_FILE);
        // Only the file name is kept, for example "sub/build.xml" becomes "build.xml". The slash
        // is first turned into the platform separator so getName splits it correctly, and the
        // folder part is supplied separately by getPOMFileFolder.
        antFile = new File(antFile.replace('/', File.separatorChar)).getName();

        Xpp3Dom antPluginConfig_tasks = new Xpp3Dom("tasks");
        antPluginConfig.addChild(antPluginConfig_tasks);

        Map<String, Map<String, String>> taskdefs = new HashMap<String, Map<String, String>>();

        String propTaskdefPrefix = BuildPropertiesHelper.getFullPropertyName(BUILD_CONFIG_ANT_TASKDEF_PREFIX);

        Properties props = BuildPropertiesHelper.getProperties(artifact);
        // Every property is emitted as a property element, taskdef ones included. Properties
        // iterate in no fixed order, so the order of these elements may vary from run to run.
        for (Iterator iter = props.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();

            String propName = (String) entry.getKey();
            String propValue = (String) entry.getValue();

            // Add property to ant file
            Xpp3Dom antPluginConfig_tasks_property = new Xpp3Dom("property");
            antPluginConfig_tasks.addChild(antPluginConfig_tasks_property);
            antPluginConfig_tasks_property.setAttribute("name", propName);
            antPluginConfig_tasks_property.setAttribute("value", propValue);

            // Check if we should remember it as taskdef config
            if (propName.startsWith(propTaskdefPrefix))
            {
                String taskdefComps = propName.substring(propTaskdefPrefix.length() + 1);

                // The remainder is split at its first dot only: "mytask.classname" gives taskdef
                // "mytask" and attribute "classname", and "a.b.c" gives "a" and "b.c". A remainder
                // with no dot is rejected.
                String[] taskdefComps_a = taskdefComps.split("\\.", 2);
                if (taskdefComps_a.length != 2)
                {
                    throw new GenericBuilderException("Name of build config property '" + propName + "' is malformed");
                }

                String taskdefName = taskdefComps_a[0];
                String taskdefProp = taskdefComps_a[1];

                // Attributes are grouped by taskdef name so that each name produces exactly one
                // taskdef element, whatever the number of its properties.
                Map<String, String> taskdefProps = taskdefs.get(taskdefName);
                if (taskdefProps == null)
                {
                    taskdefProps = new HashMap<String, String>();
                    taskdefs.put(taskdefName, taskdefProps);
                }

                taskdefProps.put(taskdefProp, propValue);
            }
        }

        // Add taskdefs to ant file
        for (Map<String, String> taskdef : taskdefs .values())
        {
            Xpp3Dom antPluginConfig_tasks_taskdef = new Xpp3Dom("taskdef");
            antPluginConfig_tasks.addChild(antPluginConfig_tasks_taskdef);

            for (Map.Entry<String, String> taskdefProps : taskdef.entrySet())
            {
                antPluginConfig_tasks_taskdef.setAttribute(taskdefProps.getKey(), taskdefProps.getValue());
            }
        }

        // The ant element is added after all property and taskdef elements, so it follows them
        // within the tasks element.
        Xpp3Dom antPluginConfig_tasks_ant = new Xpp3Dom("ant");
        antPluginConfig_tasks.addChild(antPluginConfig_tasks_ant);
        antPluginConfig_tasks_ant.setAttribute(ELEM_ANT_FILE, antFile);

        // If no targets property is set, the ant element gets no target children.
        String targetsStr = getPropertyValue(BuildPropertiesHelper.getFullPropertyName(BUILD_CONFIG_ANT_TARGETS), null, artifact);
        if (targetsStr != null)
        {
            // Targets may be separated by spaces, commas or a run of them, such as a comma
            // followed by a space.
            String[] targets = targetsStr.trim().split("[ ,]+");

            // For example, " clean, compile " is trimmed and split into "clean" and "compile", and
            // each becomes one target element in the given order.
            for (String target : targets)
            {
                // Add target to ant file
                Xpp3Dom antPluginConfig_tasks_ant_target = new Xpp3Dom("target");
                antPluginConfig_tasks_ant.addChild(antPluginConfig_tasks_ant_target);
                antPluginConfig_tasks_ant_target.setAttribute(ATTR_NAME, target);
            }
        }
    }

    @Override
    protected String getBuildArtifactType()
    {
        return BUILD_ARTIFACT_TYPE;
    }

    /**
     * Returns the folder that contains the Ant file inside the local directory, for example local
     * dir "/work" and "sub/build.xml" give "/work/sub". For plain "build.xml" it gives "/work"
     * itself.
     */
    @Override
    protected File getPOMFileFolder(IBuildArtifactEngineer.IEngineeringContext context, String buildDescriptorName, String calculationDescriptorName,
	    File localDir) throws GenericBuilderException
    {
        IContextualBuildArtifact artifact = context.getContextualBuildArtifact();
        String antFile = artifact.getBuildArtifact().getTypeSpecificValue(DATA_KEY_ANT_FILE);
        antFile = antFile.replace('/', File.separatorChar);
        return new File(localDir, antFile).getParentFile();
    }

    /**
     * Returns true, unlike the auto engineer, because this type's configuration is expressed as
     * Ant plugin tasks.
     */
    @Override
    protected boolean requiresAntPlugin()
    {
        return true;
    }
}
