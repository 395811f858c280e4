package com.cydevia.alm.tracker.model.parameters;

import com.cydevia.platform.persistence.model.IStructure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Structure interface representing an operational parameter containing a name and a value of a type <code>&lt;T&gt;</code>.
 * @see com.cydevia.alm.tracker.model.parameters.IParametersManager
 */
public interface IParameterStruct<T> extends IStructure, IParameter<T> {
  /**
   * Default structure ID.
   */
  @NotNull
  String STRUCTURE_ID = "Parameter";

  /**
   * Field: name.
   */
  @NotNull
  String KEY_NAME = "name";

  /**
   * Field: raw value.
   */
  @NotNull
  String KEY_RAW_VALUE = "rawValue";

  /**
   * Set the raw value of the parameter.
   * @param value the value or <code>null</code> if not set.
   */
  void setValue(@Nullable T value);

  /**
   * @return <code>true</code> if a value was not set.
   */
  boolean isEmpty();
}
