package com.cydevia.alm.tracker.model.parameters;

import com.cydevia.platform.persistence.model.IStructure;

import org.jetbrains.annotations.NotNull;

/**
 * Structure interface of a parameter definition.
 * @see com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsManager
 * @see com.cydevia.alm.tracker.model.parameters.IParameterDefinition
 */
public interface IParameterDefinitionStruct extends IStructure, IParameterDefinition {
  /**
   * Default structure ID.
   */
  @NotNull
  String STRUCTURE_ID = "ParameterDefinition";

  /**
   * Field: name.
   */
  @NotNull
  String KEY_NAME = "name";

  /**
   * Set the parameter definition name.
   * @param name the name.
   */
  void setName(@NotNull String name);
}
