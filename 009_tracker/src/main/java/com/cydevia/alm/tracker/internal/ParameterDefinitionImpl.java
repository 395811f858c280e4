package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * POJO for one test run parameter definition of the parameters library; definitions sort and
 * compare by name.
 */
public class ParameterDefinitionImpl implements IParameterDefinition, Comparable<ParameterDefinitionImpl> {

	@NotNull
	private final String name;

	public ParameterDefinitionImpl(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	@Override
	public String getName() {
		return name;
	}

	@Override
	public int compareTo(@NotNull ParameterDefinitionImpl other) {
		// Compares by String order, which is case-sensitive: "B" sorts before "a".
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj) {
		// equals, hashCode and compareTo all use only the name, so sorted and hashed collections
		// agree on duplicates.
		return obj instanceof ParameterDefinitionImpl && name.equals(((ParameterDefinitionImpl) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
