/*
 * Attaches one Throwable to another as suppressed through reflection, silently doing nothing when
 * that call cannot be made.
 */
package com.garbenor.moshafmurattal;

public final class MainActivity$$ExternalSyntheticBackport0 {
  /**
   * Calls Throwable.addSuppressed(Throwable) reflectively; does nothing if that fails.
   */
  public static void m(Throwable primary, Throwable suppressed) {
    try {
      Throwable.class.getDeclaredMethod(
          "addSuppressed", new Class[] {Throwable.class}).invoke(primary, suppressed);
    } catch (java.lang.Exception e2) {
      // no-op
    }
  }
}
