/*
 * Attaches one Throwable to another as suppressed through reflection, silently doing nothing when
 * that call cannot be made.
 */
package com.garbenor.moshafmurattal;

public final class ThrowableCompat {
  /**
   * Calls Throwable.addSuppressed(Throwable) reflectively; does nothing if that fails.
   */
  public static void addSuppressed(Throwable primary, Throwable suppressed) {
    try {
      Throwable.class.getDeclaredMethod(
          "addSuppressed", Throwable.class).invoke(primary, suppressed);
    } catch (Exception e) {
      // no-op
    }
  }
}
