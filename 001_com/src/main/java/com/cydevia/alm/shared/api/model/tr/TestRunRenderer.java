/*
 * Chainable rendering options for a single test run: withTemplate and withTitle each come with or
 * without fillWithHeader, and iconField names the field used for the icon.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface TestRunRenderer extends Renderer<TestRunRenderer> {

  @NotNull
  TestRunRenderer withTemplate(boolean fillWithHeader);

  @NotNull
  TestRunRenderer withTemplate();

  @NotNull
  TestRunRenderer withTitle(boolean fillWithHeader);

  @NotNull
  TestRunRenderer withTitle();

  @NotNull
  TestRunRenderer iconField(@NotNull String fieldId);

}
