/*
 * Reports the compact and high-contrast UI modes by asking GWTServlet on every call, so nothing is
 * cached here.
 */
package com.cydevia.alm.server;

import com.cydevia.alm.shared.SharedUiMode;
import com.cydevia.alm.ui.server.GWTServlet;

public class ServerUiMode implements SharedUiMode {

  @Override
  public boolean isCompact()  {
      return GWTServlet.getCompactUIMode();
  }

  @Override
  public boolean isHighContrast() {
      return GWTServlet.getHighContrastUIMode();
  }
}
