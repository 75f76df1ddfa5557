/*
 * Declares one static method that takes a @NotNull String and does nothing.
 */
package demo;

import org.jetbrains.annotations.NotNull;

public class Skipped {
  public static void take(@NotNull String value) {}
}
