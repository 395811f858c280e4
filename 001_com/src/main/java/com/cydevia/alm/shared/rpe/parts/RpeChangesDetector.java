/*
 * Change detector for rich-page editing that extends the shared parts detector and holds the
 * RpeModel given through setModel.
 */
package com.cydevia.alm.shared.rpe.parts;

import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;

import org.jetbrains.annotations.NotNull;

public class RpeChangesDetector extends PartsChangeDetector {

   private RpeModel rpeModel;

   public void setModel(@NotNull RpeModel rpeModel) {
      this.rpeModel = rpeModel;
   }
}
