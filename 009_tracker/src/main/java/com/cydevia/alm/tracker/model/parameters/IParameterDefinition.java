package com.cydevia.alm.tracker.model.parameters;

import org.jetbrains.annotations.NotNull;

/**
 * An interface of a parameter definition.
 * @see com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsManager
 * @see com.cydevia.alm.tracker.model.parameters.IParameterDefinitionStruct
 */
public interface IParameterDefinition {
  /**
   * @return the parameter definition name.
   */
  @NotNull
  String getName();
}
