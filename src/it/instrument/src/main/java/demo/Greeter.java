/*
 * Greets a name; an empty name makes the @NotNull method return null.
 */
package demo;

import org.jetbrains.annotations.NotNull;

public class Greeter {
  public static @NotNull String greet(@NotNull String name) {
    return name.isEmpty() ? null : "hello " + name;
  }
}
