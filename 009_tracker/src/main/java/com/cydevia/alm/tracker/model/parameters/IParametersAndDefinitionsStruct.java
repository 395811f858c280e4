package com.cydevia.alm.tracker.model.parameters;

import com.cydevia.platform.persistence.model.IStructure;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A structure interface holding parameters together with their definitions.
 * @see com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsManager
 */
public interface IParametersAndDefinitionsStruct extends IStructure {
  /**
   * Default structure ID.
   */
  @NotNull
  String STRUCTURE_ID = "ParametersAndDefinitions";

  /**
   * Field: parameter list.
   */
  @NotNull
  String KEY_PARAMETERS = "parameters";

  /**
   * Field: parameter definition list.
   */
  @NotNull
  String KEY_PARAMETER_DEFINITIONS = "parameterDefinitions";

  /**
   * @return a list of parameter definitions for a parent parameterized object.
   */
  @NotNull
  List<IParameterDefinitionStruct> getParameterDefinitions();

  /**
   * @return a list of parameters for a parent parameterized object.
   */
  @NotNull
  List<IParameterStruct> getParameters();

  /**
   * Returns a value of a parameter for a given name (identifier).
   * @param name the parameter name.
   * @return the value or <code>null</code> if not found.
   */
  @Nullable
  Object getParameterValue(@NotNull String name);
}
