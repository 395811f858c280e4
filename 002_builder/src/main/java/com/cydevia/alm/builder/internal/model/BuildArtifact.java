/*
 * Build artifact persisted through the PObject base, with properties read by key and lookups over
 * its descriptor collections. Build and calculation descriptors are found by a linear name search,
 * and type-specific values by scanning key/value structures.
 * getCalculationDescriptorWithExtensions resolves a calculation descriptor's extension chain:
 * addExtensions walks the extended names depth-first into an ordered set, and a private wrapper
 * then merges goals, properties, report definitions and, for custom descriptors, calculator
 * definitions across the chain. The requested descriptor is applied last, so its entries win.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.model.ICalculationDescriptor;
import com.cydevia.alm.builder.model.ICustomCalculationDescriptor;
import com.cydevia.alm.builder.model.ISiteCalculationDescriptor;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

public class BuildArtifact extends PObject implements IBuildArtifact {
    public BuildArtifact(final IDataService dataSvc, final IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public BuildArtifact(final IDataService dataSvc, final SubterraURI uri) {
        super(dataSvc, uri);
    }

    public BuildArtifact(final IDataService dataSvc, final IDataObject dao) {
        super(dataSvc, dao);
    }

    public BuildArtifact(final IDataService dataSvc, final SubterraURI uri, final IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    @Override
    public List getAggregationResources() {
        return (List) getValue("aggregationResources");
    }

    @Override
    public String getArtifactId() {
        return (String) getValue("artifactId");
    }

    @Override
    public List getBuildDependencies() {
        return (List) getValue("buildDependencies");
    }

    /**
     * Linear scan returning the first descriptor whose name equals the argument, or null when none
     * matches. A null name is rejected up front because equals is called on it.
     */
    @Override
    public IBuildDescriptor getBuildDescriptor(final String name) {
        if (name == null)
        {
            throw new IllegalArgumentException("name is null"); //$NON-NLS-1$
        }
        for (final Iterator iter = getBuildDescriptors().iterator(); iter.hasNext();)
        {
            final IBuildDescriptor desc = (IBuildDescriptor) iter.next();
            if (name.equals(desc.getName()))
            {
                return desc;
            }
        }
        return null;
    }

    @Override
    public Collection getBuildDescriptors() {
        return (Collection) getValue("buildDescriptors");
    }

    /**
     * Same first-match name search, over the calculation descriptors. addExtensions and both
     * wrapper classes use it to resolve extension names.
     */
    @Override
    public ICalculationDescriptor getCalculationDescriptor(final String name) {
        if (name == null)
        {
            throw new IllegalArgumentException("name is null"); //$NON-NLS-1$
        }
        for (final Iterator iter = getCalculationDescriptors().iterator(); iter.hasNext();)
        {
            final ICalculationDescriptor desc = (ICalculationDescriptor) iter.next();
            if (name.equals(desc.getName()))
            {
                return desc;
            }
        }
        return null;
    }

    @Override
    public Collection getCalculationDescriptors() {
        return (Collection) getValue("calculationDescriptors");
    }

    @Override
    public List getContainedArtifacts() {
        return (List) getValue("containedArtifacts");
    }

    @Override
    public String getDescription() {
        return (String) getValue("description");
    }

    @Override
    public IGroupEntity getGroupEntity() {
        return (IGroupEntity) getValue("groupEntity");
    }

    @Override
    public String getGroupId() {
        return (String) getValue("groupId");
    }

    @Override
    public String getRepositoryTag() {
        return (String) getValue("repositoryTag");
    }

    @Override
    public List getResources() {
        return (List) getValue("resources");
    }

    @Override
    public String getType() {
        return (String) getValue("type");
    }

    /**
     * typeSpecificData holds structures with key and value fields. The first structure whose key
     * equals the argument supplies the value; null is returned if none matches.
     */
    @Override
    public String getTypeSpecificValue(final String key) {
        if (key == null)
        {
            throw new IllegalArgumentException("key is null"); //$NON-NLS-1$
        }
        final Collection data = (Collection) getValue("typeSpecificData");
        for (final Iterator iter = data.iterator(); iter.hasNext();)
        {
            final IStructure struct = (IStructure) iter.next();
            if (key.equals(struct.getValue("key")))
            {
                return (String) struct.getValue("value");
            }
        }
        return null;
    }

    @Override
    public ILocation getBaseLocation() {
        return (ILocation) getValue("baseLocation");
    }

    @Override
    public String getLabel() {
        return (String) getValue("label");
    }

    /**
     * Returns null for an unknown name, and the stored descriptor unchanged when it extends
     * nothing. Otherwise it returns a merged wrapper object, not the stored descriptor.
     */
    @Override
    public ICalculationDescriptor getCalculationDescriptorWithExtensions(final String name) {
        final ICalculationDescriptor desc = getCalculationDescriptor(name);
        if (desc == null)
        {
            return null;
        }
        if (desc.getExtendedDescriptors().isEmpty())
        {
            return desc;
        }
        final boolean isCustom = desc instanceof ICustomCalculationDescriptor;
        final LinkedHashSet extensionSet = new LinkedHashSet();
        // The set starts with name itself, so the requested descriptor takes part in the merge.
        // For A extending [B, C] and B extending [D], the walk records A, B, D, C in that order.
        addExtensions(extensionSet, isCustom, name);
        // The wrapper kind follows the requested descriptor. addExtensions has already required
        // every descriptor in the chain to be of that same kind, so the casts inside the wrappers
        // hold.
        if (isCustom)
        {
            return new CustomCalculationDescriptorWithExtensions(this, (ICustomCalculationDescriptor) desc, extensionSet);
        }
        return new SiteCalculationDescriptorWithExtensions(this, (ISiteCalculationDescriptor) desc, extensionSet);
    }

    /**
     * Merged view over a descriptor and its extension chain, computed once in the constructor.
     * Name, description and the extended-descriptor list still come from the wrapped descriptor
     * alone.
     */
    private static abstract class AbstractCalculationDescriptorWithExtensions implements ICalculationDescriptor
    {
        public AbstractCalculationDescriptorWithExtensions(final IBuildArtifact artifact, final ICalculationDescriptor desc,
                                                           final LinkedHashSet extensionSet)
        {
            m_desc = desc;
            boolean aggregation = desc.isAggregation();
            final List goals = new ArrayList();
            final Properties props = new Properties();
            final LinkedHashMap reportDefs = new LinkedHashMap();
            final List extensions = new ArrayList(extensionSet);
            // Reversing puts the deepest and last-listed extensions first and the requested
            // descriptor last. Later putAll and put calls overwrite earlier ones. For the chain A,
            // B, D, C the order becomes C, D, B, A, so A's properties override B's and B's
            // override D's.
            Collections.reverse(extensions);
            for (final Iterator iter = extensions.iterator(); iter.hasNext();)
            {
                final String extension = (String) iter.next();
                final ICalculationDescriptor extDesc = artifact.getCalculationDescriptor(extension);
                // Aggregation stays true only if every descriptor in the chain is an aggregation,
                // the requested one included; one false turns it off.
                if (!extDesc.isAggregation())
                {
                    aggregation = false;
                }
                // Goals are concatenated in the reversed order, with no de-duplication.
                goals.addAll(extDesc.getGoals());
                props.putAll(extDesc.getCalculationProperties());
                for (final Iterator extReportDefsIter = extDesc.getCalculationReportDefinitions().iterator(); extReportDefsIter
                        .hasNext();)
                {
                    final ICalculationDescriptor.IReportDefinition extReportDef = (ICalculationDescriptor.IReportDefinition) extReportDefsIter.next();
                    // Report definitions are de-duplicated by groupId:artifactId. A LinkedHashMap
                    // keeps the position of a key's first insertion but the value of its last put,
                    // so an overridden definition keeps its earlier slot.
                    final String key = extReportDef.getGroupId() + ":" + extReportDef.getArtifactId();
                    reportDefs.put(key, extReportDef);
                }
            }
            m_aggregation = aggregation;
            m_goals = Collections.unmodifiableList(goals);
            m_props = props;
            m_reportDefs = Collections.unmodifiableList(new ArrayList(reportDefs.values()));
            // Runs after the merged fields are set and receives the reversed list, so subclasses
            // merge in the same order. It runs before the subclass constructor body.
            processExtensions(artifact, desc, extensions);
        }

        protected ICalculationDescriptor getDescriptor()
        {
            return m_desc;
        }

        protected abstract void processExtensions(IBuildArtifact artifact, final ICalculationDescriptor desc,
                                                  final List extensions);

        @Override
        public Properties getCalculationProperties()
        {
            return m_props;
        }

        @Override
        public String getDescription()
        {
            return m_desc.getDescription();
        }

        @Override
        public List getExtendedDescriptors()
        {
            return m_desc.getExtendedDescriptors();
        }

        @Override
        public List getGoals()
        {
            return m_goals;
        }

        @Override
        public String getName()
        {
            return m_desc.getName();
        }

        @Override
        public boolean isAggregation()
        {
            return m_aggregation;
        }

        @Override
        public List getCalculationReportDefinitions()
        {
            return m_reportDefs;
        }

        private final ICalculationDescriptor m_desc;

        private final boolean m_aggregation;

        private final List m_goals;

        private final Properties m_props;

        /**
         * Unmodifiable list holding one report definition per groupId:artifactId key.
         */
        private List m_reportDefs;
    }

    private static final class SiteCalculationDescriptorWithExtensions extends
            AbstractCalculationDescriptorWithExtensions implements ISiteCalculationDescriptor
    {
        public SiteCalculationDescriptorWithExtensions(final IBuildArtifact artifact, final ISiteCalculationDescriptor desc,
                                                       final LinkedHashSet extensionSet)
        {
            super(artifact, desc, extensionSet);
        }

        private ISiteCalculationDescriptor getSiteDescriptor()
        {
            return (ISiteCalculationDescriptor) getDescriptor();
        }

        /**
         * Site descriptors have nothing extra to merge. Report id, report name and the
         * preconfigured-reports flag come only from the requested descriptor, never from its
         * extensions.
         */
        @Override
        protected void processExtensions(final IBuildArtifact artifact, final ICalculationDescriptor desc, final List extensions)
        {
            // NOOP
        }

        @Override
        public String getReportId()
        {
            return getSiteDescriptor().getReportId();
        }

        @Override
        public String getReportName()
        {
            return getSiteDescriptor().getReportName();
        }

        @Override
        public boolean isUsingPreconfiguredReports()
        {
            return getSiteDescriptor().isUsingPreconfiguredReports();
        }
    }

    private static final class CustomCalculationDescriptorWithExtensions extends
            AbstractCalculationDescriptorWithExtensions implements ICustomCalculationDescriptor
    {
        public CustomCalculationDescriptorWithExtensions(final IBuildArtifact artifact,
                                                         final ICustomCalculationDescriptor desc, final LinkedHashSet extensionSet)
        {
            super(artifact, desc, extensionSet);
        }

        @Override
        protected void processExtensions(final IBuildArtifact artifact, final ICalculationDescriptor desc, final List extensions)
        {
            // Calculator definitions merge the same way as report definitions: keyed by
            // groupId:artifactId over the reversed chain. The entry nearest the requested
            // descriptor supplies the value, and each key keeps its first position.
            final LinkedHashMap calcDefs = new LinkedHashMap();
            for (final Iterator iter = extensions.iterator(); iter.hasNext();)
            {
                final String extension = (String) iter.next();
                // The cast holds because addExtensions rejected any extension whose kind differs
                // from the requested custom descriptor.
                final ICustomCalculationDescriptor extDesc = (ICustomCalculationDescriptor) artifact.getCalculationDescriptor(extension);
                for (final Iterator extCalculatorDefsIter = extDesc.getCalculatorDefinitions().iterator(); extCalculatorDefsIter
                        .hasNext();)
                {
                    final ICustomCalculationDescriptor.ICalculatorDefinition extCalculatorDef = (ICalculatorDefinition) extCalculatorDefsIter.next();
                    final String key = extCalculatorDef.getGroupId() + ":" + extCalculatorDef.getArtifactId();
                    calcDefs.put(key, extCalculatorDef);
                }
            }
            m_calcDefs = Collections.unmodifiableList(new ArrayList(calcDefs.values()));
        }

        @Override
        public List getCalculatorDefinitions()
        {
            return m_calcDefs;
        }

        /**
         * Assigned by processExtensions while the superclass constructor runs. Field initializers
         * run after super() returns, so giving this field an initializer would overwrite the
         * merged list.
         */
        private List m_calcDefs;
    }

    /**
     * Depth-first walk that records descName, then each name it extends, recursively and in list
     * order. It throws IllegalArgumentException in three cases: the name is already in the set,
     * reached by any path; no calculation descriptor has that name; or its kind, custom or not,
     * differs from the requested descriptor's.
     */
    private void addExtensions(final LinkedHashSet extensionSet, final boolean origIsCustom, final String descName)
    {
        // Checking before adding ends the recursion on a loop such as A extends B and B extends A,
        // which would otherwise never terminate.
        if (extensionSet.contains(descName))
        {
            throw new IllegalArgumentException("Extension descriptor " + descName + " is part of a cycle");
        }
        final ICalculationDescriptor desc = getCalculationDescriptor(descName);
        if (desc == null)
        {
            throw new IllegalArgumentException("Unknown extension descriptor " + descName);
        }
        final boolean isCustom = desc instanceof ICustomCalculationDescriptor;
        if (isCustom != origIsCustom)
        {
            throw new IllegalArgumentException("Extension descriptor " + descName + " is of different type");
        }
        // Added before recursing, so a descriptor that leads back to itself is caught by the check
        // above.
        extensionSet.add(descName);
        final List extensions = desc.getExtendedDescriptors();
        for (final Iterator iter = extensions.iterator(); iter.hasNext();)
        {
            final String extension = (String) iter.next();
            addExtensions(extensionSet, origIsCustom, extension);
        }
    }
}
