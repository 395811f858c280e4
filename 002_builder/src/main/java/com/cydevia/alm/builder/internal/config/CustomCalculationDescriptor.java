/*
 * Extends the shared calculation descriptor with a list of calculator definitions. The constructor
 * copies the given list, merge overlays a more specific descriptor onto this one and replaces
 * matching definitions, and clone builds a copy with extra properties. Callers get a read-only
 * view of the list, while equality and hashing add the list to the values the superclass compares.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.ICustomCalculationDescriptor;
import com.cydevia.core.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class CustomCalculationDescriptor extends AbstractCalculationDescriptor implements
		ICustomCalculationDescriptor {

	private static final long serialVersionUID = 995893520180L;
	private final List/* <ICalculatorDefinition> */defs;

	public CustomCalculationDescriptor(String name, List extendedDescriptors,
			String description, List goals, Boolean aggregation, Properties calculationProperties,
			List reportDefs,
			List/* <ICalculatorDefinition> */defs) {

		super(name, extendedDescriptors, description, goals, aggregation, calculationProperties,
				reportDefs);

		if (defs == null)
			throw new IllegalArgumentException("defs is null");

		// Copies the list so that later removals and additions in merge never touch the caller's
		// list.
		this.defs = new ArrayList(defs);
	}

	@Override
	public void merge(AbstractCalculationDescriptor specificObj) {
		CustomCalculationDescriptor specific = (CustomCalculationDescriptor) specificObj;
		super.merge(specificObj);

		/*
		 * Calculator definitions of the specific descriptor replace the ones with the same
		 * "groupId:artifactId" key; all specific definitions are appended afterwards.
		 */
		Set specificDefNames = new HashSet/* <String> */();
		// Builds "groupId:artifactId" keys; a null group id becomes the text "null" in the key, so
		// it still matches other null-group definitions.
		Iterator iter = specific.defs.iterator();
		while (iter.hasNext()) {
			ICustomCalculationDescriptor.ICalculatorDefinition def = (ICustomCalculationDescriptor.ICalculatorDefinition) iter
					.next();
			specificDefNames.add(def.getGroupId() + ":" + def.getArtifactId());
		}

		// Example: this [a:x, a:y] merged with specific [a:y, b:z] drops the old a:y and gives
		// [a:x, a:y, b:z]; duplicates inside specific are all appended.
		Iterator defsIter = this.defs.iterator();
		while (defsIter.hasNext()) {
			ICustomCalculationDescriptor.ICalculatorDefinition def = (ICustomCalculationDescriptor.ICalculatorDefinition) defsIter
					.next();
			String key = def.getGroupId() + ":" + def.getArtifactId();

			if (specificDefNames.contains(key)) {
				defsIter.remove();
			}
		}
		this.defs.addAll(specific.defs);

	}

	public List getCalculatorDefinitions() {
		// Returns a live read-only view, so changes made by a later merge show through it.
		return Collections.unmodifiableList(this.defs);
	}

	public AbstractCalculationDescriptor clone(Properties props) {
		if (props == null)
			throw new IllegalArgumentException("props is null");

		Properties clonedProperties = new Properties();
		clonedProperties.putAll(props);

		// Applied after props, so this descriptor's own properties win on a clash: props {k=1}
		// with own {k=2} gives k=2.
		clonedProperties.putAll(getCalculationProperties());

		// Passing this.defs is enough, since the constructor copies it and the clone gets its own
		// list.
		return new CustomCalculationDescriptor(getName(), getExtendedDescriptors(),
				getDescription(), getGoals(), getAggregation(), clonedProperties,
				getCalculationReportDefinitions(), this.defs);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof CustomCalculationDescriptor) {
			CustomCalculationDescriptor asBuildDescriptor = (CustomCalculationDescriptor) obj;
			if (super.equals(obj)
					&& ObjectUtils.equalsWithNull(this.defs, asBuildDescriptor.defs)) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		int hashCode = 0;
		if (this.defs != null) {
			hashCode = this.defs.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		return result;
	}

}
