package com.cydevia.alm.tracker.model.parameters;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An interface of a manager of operational parameter objects together with their definitions.
 * @see com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsStruct
 */
public interface IParametersAndDefinitionsManager extends IParametersManager {

  /**
   * @return a list of parameter definitions for a parent parameterized object.
   */
  @NotNull
  List<IParameterDefinition> getParameterDefinitions();

  /**
   * Creates a parameter definition.
   * @param name the parameter definition name.
   * @return the parameter definition object.
   */
  @NotNull
  IParameterDefinitionStruct addParameterDefinition(@NotNull String name);

  /**
   * Removes a parameter definition.
   * @param name the parameter definition name.
   * @return <code>true</code> if a parameter definition with a given name has been found and removed, or <code>false</code> otherwise
   */
  boolean removeParameterDefinition(@NotNull String name);
}
