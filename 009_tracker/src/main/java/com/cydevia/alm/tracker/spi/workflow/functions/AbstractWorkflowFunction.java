/*
 * Base class for workflow functions that reports bad configuration: handleInvalidArgument throws a
 * UserFriendlyRuntimeException whose localized message names the argument, this function's getId()
 * and the rejected value.
 */
package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;

public abstract class AbstractWorkflowFunction<T extends IWorkflowObject> implements IFunction<T> {
  
  /**
   * Package-private and abstract, so subclasses must live in this package.
   */
  abstract String getId();

  protected void handleInvalidArgument(String name, String value) {
    throw new UserFriendlyRuntimeException(Localization.getString("core.workflow.message.invalidWorkflowConfiguration.invalidFunctionArgument", new String[] {name, getId(), value}));
  }
}
