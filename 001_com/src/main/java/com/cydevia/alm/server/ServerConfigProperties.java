/*
 * Reads server configuration from JVM system properties. Only keys in the inherited
 * ALLOWED_PROPERTIES set are exposed, and every other key gives null.
 */
package com.cydevia.alm.server;

import com.cydevia.alm.shared.SharedConfigProperties;
import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerConfigProperties extends SharedConfigProperties {

  public ServerConfigProperties(@NotNull UiContext context) {
    super(context);
  }

  @Override
  @Nullable
  protected String getPropertyValue(@NotNull String property) {
    if (ALLOWED_PROPERTIES.contains(property)) {
      return System.getProperty(property);
    }
    return null;
  }

}
