package com.cydevia.alm.tracker.model.parameters;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface of a manager of operational parameter objects.
 * @see com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsStruct
 */
public interface IParametersManager {

  /**
   * @return a list of parameters for a parent object.
   */
  @NotNull
  List<IParameter> getParameters();

  /**
   * Returns a parameter object for a given name.
   * @param name the parameter name.
   * @return the parameter object or <code>null</code> if not found.
   */
  @Nullable
  IParameterStruct getParameter(@NotNull String name);

  /**
   * Sets a parameter for a given name to a given value.
   * @param name the parameter name.
   * @param value the parameter value.
   * @param <T> the parameter type.
   * @return the parameter object.
   */
  @NotNull
  <T> IParameterStruct<T> setParameter(@NotNull String name, @Nullable T value);

  /**
   * Removes a parameter for a given name.
   * @param name the parameter name.
   * @return <code>true</code> if a parameter for a given name has been found and removed, or <code>false</code> otherwise
   */
  boolean removeParameter(@NotNull String name);
}
