/*
 * Holds a named calculation setup (description, goals, an optional aggregation flag, properties,
 * extended descriptor names and report definitions) and lets a more specific descriptor be layered
 * over it. The constructor copies the incoming lists and properties, so later edits to the
 * caller's collections do not reach this object, and the list getters hand out read-only views.
 * merge() changes this instance in place. It overrides a scalar only when the other side sets it,
 * replaces goals only when the other side has some, and combines properties, extensions and report
 * definitions. Subclasses supply clone(Properties).
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.ICalculationDescriptor;
import com.cydevia.core.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public abstract class AbstractCalculationDescriptor implements
		ICalculationDescriptor, Serializable {
	private String description;
	private List goals;
	private final String name;
	/**
	 * Tri-state flag: null means "not set". isAggregation reads null as false, and merge only
	 * overrides this value with a non-null one.
	 */
	private Boolean aggregation;
	private Properties calculationProps;
	private List extensions;
	private final List defs;

	public AbstractCalculationDescriptor(String name, List extensions,
			String description, List goals, Boolean aggregation,
			Properties calculationProps, List defs) {
		super();
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (extensions == null) {
			throw new IllegalArgumentException("extensions is null");
		}
		if (goals == null) {
			throw new IllegalArgumentException("goals is null");
		}
		if (calculationProps == null) {
			throw new IllegalArgumentException("calculationProps is null");
		}
		this.name = name;
		// Defensive copies: merge later mutates extensions, goals, calculationProps and defs in
		// place, so they must not be the caller's objects.
		this.extensions = new ArrayList(extensions);
		this.description = description;
		this.goals = new ArrayList(goals);
		this.aggregation = aggregation;
		this.calculationProps = new Properties();
		this.calculationProps.putAll(calculationProps);
		this.defs = new ArrayList(defs);
	}

	public String getDescription() {
		return description;
	}
	public List getGoals() {
		return Collections.unmodifiableList(goals);
	}
	public String getName() {
		return name;
	}
	public boolean isAggregation() {
		return aggregation == null ? false : aggregation.booleanValue();
	}
	/**
	 * @return the aggregation
	 */
	public Boolean getAggregation() {
		return aggregation;
	}
	/**
	 * @return the calculationProps
	 */
	public Properties getCalculationProperties() {
		// Returns the live Properties held by this descriptor, so a caller's edits change this
		// descriptor and its equals/hashCode results.
		return calculationProps;
	}
	public List getExtendedDescriptors() {
		return Collections.unmodifiableList(extensions);
	}
	public List getCalculationReportDefinitions() {
		return Collections.unmodifiableList(defs);
	}
	public abstract AbstractCalculationDescriptor clone(Properties props);

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof AbstractCalculationDescriptor) {
			final AbstractCalculationDescriptor other = (AbstractCalculationDescriptor) obj;
			// All seven fields take part. The lists compare element by element in order, so the
			// same extensions in a different order make the descriptors unequal.
			if (ObjectUtils.equalsWithNull(aggregation, other.aggregation)
					&& ObjectUtils.equalsWithNull(calculationProps,
							other.calculationProps)
					&& ObjectUtils.equalsWithNull(description, other.description)
					&& ObjectUtils.equalsWithNull(goals, other.goals)
					&& ObjectUtils.equalsWithNull(name, other.name)
					&& ObjectUtils.equalsWithNull(defs, other.defs)
					&& ObjectUtils.equalsWithNull(extensions, other.extensions)) {
				return true;
			}
			return false;
		}
		return false;
	}

	public int hashCode() {
		// XOR of the field hashes. It is consistent with equals because equal descriptors have
		// equal fields and therefore equal hashes.
		int hash = 0;
		if (aggregation != null) {
			hash ^= aggregation.hashCode();
		}
		if (calculationProps != null) {
			hash ^= calculationProps.hashCode();
		}
		if (description != null) {
			hash ^= description.hashCode();
		}
		if (goals != null) {
			hash ^= goals.hashCode();
		}
		if (name != null) {
			hash ^= name.hashCode();
		}
		if (extensions != null) {
			hash ^= extensions.hashCode();
		}
		if (defs != null) {
			hash ^= defs.hashCode();
		}
		return hash;
	}
	public void merge(AbstractCalculationDescriptor specific) {
		if (specific.description != null) {
			this.description = specific.description;
		}
		if (specific.aggregation != null) {
			this.aggregation = specific.aggregation;
		}
		// An empty goal list in the specific descriptor keeps the inherited goals. A non-empty one
		// replaces them wholesale, e.g. inherited [compile] merged with [test, site] gives [test,
		// site].
		if (!specific.goals.isEmpty()) {
			this.goals.clear();
			this.goals.addAll(specific.goals);
		}
		// On a key conflict the specific descriptor's value wins, and keys found only in this
		// descriptor are kept.
		this.calculationProps.putAll(specific.calculationProps);
		// Appends only the extensions not already present, keeping the inherited ones first, e.g.
		// [a, b] merged with [b, c] gives [a, b, c].
		for (Iterator iter = specific.extensions.iterator(); iter.hasNext();) {
			final String extension = (String) iter.next();
			if (!this.extensions.contains(extension)) {
				this.extensions.add(extension);
			}
		}
		// remove from ancestor's deps those deps from child that have exactly
		// same gid-aid, then append the child ones
		final Set specificDefNames = new HashSet();
		// Keys have the form groupId:artifactId. The version and other fields are ignored when
		// matching.
		for (Iterator iter = specific.defs.iterator(); iter.hasNext();) {
			final IReportDefinition def = (IReportDefinition) iter.next();
			specificDefNames
					.add(new StringBuilder().append(def.getGroupId()).append(
							":").append(def.getArtifactId()).toString());
		}
		for (Iterator iter = defs.iterator(); iter.hasNext();) {
			final IReportDefinition def = (IReportDefinition) iter.next();
			String key;
			key = new StringBuilder().append(def.getGroupId()).append(":")
					.append(def.getArtifactId()).toString();
			if (specificDefNames.contains(key)) {
				// Removal goes through the iterator so that defs can be changed while it is being
				// walked.
				iter.remove();
			}
		}
		// The specific definitions come last. For example, inherited [g:x, g:y] merged with [g:y']
		// gives [g:x, g:y'].
		defs.addAll(specific.defs);
	}
}
