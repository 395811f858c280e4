/*
 * Times one RPC per thread and writes one quoted, comma-separated line to the "RPC" logger.
 * startMeasuring puts a fresh instance in a ThreadLocal, and its start field records the creation
 * time. Callers then name the operation and object through get(). logElapsedTime logs the elapsed
 * seconds with those names and clears the thread's slot.
 */
package com.cydevia.alm.server;

import com.cydevia.alm.shared.api.utils.internal.RpcDetails;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpcDetailsImpl implements RpcDetails {

  private final static Logger logger = Logger.getLogger("RPC");

  public static void startMeasuring() {
    // Any instance already on this thread is replaced, so timing restarts from this call.
    threadLocal.set(new RpcDetailsImpl());
  }

  public static void logElapsedTime() {
    get().log();
    // Removing after logging means the next get() on this thread gets a new instance from
    // initialValue, with a new start time.
    threadLocal.remove();
  }

  @NotNull
  public static RpcDetailsImpl get() {
    // Never null, because initialValue creates an instance when the thread has none. Timing then
    // starts at the first get() rather than at startMeasuring.
    return threadLocal.get();
  }

  private final static ThreadLocal<RpcDetailsImpl> threadLocal = new ThreadLocal<RpcDetailsImpl>() {

    @Override
    protected RpcDetailsImpl initialValue() {
      return new RpcDetailsImpl();
    }

  };

  private final long start = System.currentTimeMillis();
  private String operationName;
  private String objectName;

  @Override
  @NotNull
  public RpcDetails setOperationName(@NotNull String value) {
    // The first value wins and later calls during the same RPC are ignored. The same rule holds
    // for the object name.
    if (operationName == null) {
      operationName = value;
    }
    return this;
  }

  @Override
  @NotNull
  public RpcDetails setObjectName(@Nullable String value) {
    if (objectName == null) {
      objectName = value;
    }
    return this;
  }

  private void log() {
    // Nothing is logged when no operation name was set.
    if (start == 0 || operationName == null) {
      return;
    }
    StringBuilder builder = new StringBuilder();
    appendFormattedDuration(builder);
    appendEscaped(builder, operationName);
    appendEscaped(builder, objectName);
    logger.info(builder.toString());
  }

  private void appendFormattedDuration(@NotNull final StringBuilder builder) {
    final long duration = System.currentTimeMillis() - start;
    // Milliseconds are shown as seconds with three decimals, for example 1234 ms gives 1.234 and 5
    // ms gives 0.005. The decimal separator follows the JVM default locale.
    final String formatedDuration = new DecimalFormat("0.000").format(duration / 1000.0d);
    builder.append("\"").append(formatedDuration).append("\"");
  }

  private void appendEscaped(@NotNull final StringBuilder builder, @Nullable final String value) {
    builder.append(",\"");
    if (value != null) {
      // Quotes are doubled in the CSV style, so a"b becomes "a""b". A null value gives an empty
      // quoted field, as in "1.234","save","".
      builder.append(value.replaceAll("\"", "\"\""));
    }
    builder.append("\"");
  }

}
