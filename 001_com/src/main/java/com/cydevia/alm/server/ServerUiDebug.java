/*
 * Logs UI debug alerts on the server at info level, with a fixed prefix added to each message.
 */
package com.cydevia.alm.server;

import com.cydevia.alm.shared.UiDebug;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ServerUiDebug implements UiDebug {

  private static final Logger logger = Logger.getLogger(ServerUiDebug.class);

  @Override
  public void alert(@NotNull String message) {
    logger.info("UI debug alert: " + message);
  }

}
