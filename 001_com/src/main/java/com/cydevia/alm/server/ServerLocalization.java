/*
 * Localization on the server. Text lookups go to Localization and JSSharedUtil, except when
 * CydeviaProperties.RUNNING_FROM_TESTS is set, where they return the key itself. Dates are
 * formatted and parsed with fixed patterns. A new SimpleDateFormat is made on every call, so no
 * instance is shared between threads. Null dates format as an empty string, and blank or
 * unparsable text parses to null.
 */
package com.cydevia.alm.server;

import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerLocalization implements SharedLocalization {

  @NotNull
  @Override
  public String getFieldLabel(@NotNull String prototype, @NotNull String fieldId) {
    if (CydeviaProperties.RUNNING_FROM_TESTS) {
      // Under tests a label comes back as its key, for example "field.task.title.label".
      return "field." + prototype + "." + fieldId + ".label";
    }
    return JSSharedUtil.getFieldLabel(prototype, fieldId);
  }

  @NotNull
  @Override
  public String getFieldTooltip(@NotNull String prototype, @NotNull String fieldId) {
    // There is no test branch of its own, but getString returns the key under tests, so the
    // tooltip does too.
    return getString("field." + prototype + "." + fieldId + ".tooltip");
  }

  @NotNull
  @Override
  public String getString(@NotNull String key) {
    if (CydeviaProperties.RUNNING_FROM_TESTS) {
      // No parameters are passed, so the fake message is the key alone.
      return getFakeMessage(key, null);
    }
    return Localization.getString(key);
  }

  @NotNull
  @Override
  public String getString(@NotNull String key, @NotNull Object... params) {
    if (CydeviaProperties.RUNNING_FROM_TESTS) {
      return getFakeMessage(key, Arrays.asList(params));
    }
    return Localization.getString(key, params);
  }

  @NotNull
  @Override
  public String getString(@NotNull String key, @NotNull String... params) {
    // The cast to Object[] picks the Object... overload. Without it, the String... overload would
    // call itself forever.
    return getString(key, (Object[]) params);
  }

  /**
   * @return true if given key has a string assigned in localization (always true when running from tests).
   */
  @Override
  public boolean keyExists(@NotNull String key) {
    if (CydeviaProperties.RUNNING_FROM_TESTS) {
      return true;
    }
    return Localization.keyExists(key);
  }

  @NotNull
  @Override
  public String formatDateOnly(@Nullable Date date) {
    if (date == null) {
      return "";
    }
    return getDateOnlyFormat().format(date);
  }

  @NotNull
  private SimpleDateFormat getDateOnlyFormat() {
    return new SimpleDateFormat("yyyy-MM-dd");
  }

  @Nullable
  @Override
  public Date parseDateOnly(@Nullable String string) {
    // Null, empty or whitespace-only input returns null before any parsing.
    if (StringUtils.isEmptyTrimmed(string)) {
      return null;
    }
    try {
      // SimpleDateFormat is lenient by default, so out-of-range fields roll over rather than fail.
      // Its parse reads from the start and ignores trailing text.
      return getDateOnlyFormat().parse(string);
    } catch (ParseException e) {
      return null;
    }
  }

  @NotNull
  @Override
  public String formatDateAndTime(@Nullable Date date) {
    if (date == null) {
      return "";
    }
    return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
  }

  @NotNull
  @Override
  public String formatTimeOnly(@Nullable Date date) {
    if (date == null) {
      return "";
    }
    return new SimpleDateFormat("HH:mm").format(date);
  }

  @NotNull
  @Override
  public String formatMonthAndYear(@Nullable Date date) {
    if (date == null) {
      return "";
    }
    // MMMM gives the full month name in the JVM default locale, not in the Localization language.
    return new SimpleDateFormat("MMMM yyyy").format(date);
  }

  @NotNull
  @Override
  public String formatNumber(@Nullable Number number, @NotNull String pattern) {
    if (number == null) {
      return "";
    }
    // The pattern is compiled on each call, and an invalid pattern throws
    // IllegalArgumentException.
    DecimalFormat format = new DecimalFormat(pattern);
    return format.format(number);
  }

  @Override
  public String getPlatformCtrlLabel() {
    // Unlike getString, this skips the test branch and always goes to Localization.
    return Localization.getString("definition.key.ctrl");
  }

  @NotNull
  private static String getFakeMessage(@NotNull String key, @Nullable List params) {
    StringBuilder builder = new StringBuilder(key);
    if (params != null) {
      for (Object param : params) {
        builder.append(";");
        // Each parameter is appended after a ";", so key "a.b" with "x" and "y" gives "a.b;x;y".
        builder.append((String) param);
      }
    }
    return builder.toString();
  }

}
