/*
 * Compiles small Java sources with the system compiler into temporary directories, runs
 * NotNullInstrumenter over the class files, and checks both its reported counts and how the
 * rewritten bytecode behaves. Rewritten classes are loaded through a fresh URLClassLoader and
 * called by reflection, so a failed check arrives wrapped in InvocationTargetException and failure
 * unwraps it. The tests cover the command line, messages, local-slot handling, interface methods,
 * parameter-name sources, skipped provable returns and a repeated run.
 */
package io.github.dallera.notnull;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class NotNullInstrumenterTest {

  /** 5 classes; Checked, Checked$Inner and Api carry 6 parameter and 4 return checks. */
  private static final String CHECKED =
      """
      import org.jetbrains.annotations.NotNull;
      public class Checked {
        public static @NotNull String echo(@NotNull String value) { return value; }
        public static String wide(long a, double b, @NotNull Object c) { return "ok"; }
        public @NotNull Object instance(@NotNull Object o, Object result) { return result; }
        public class Inner { public Inner(@NotNull String s) {} }
      }
      interface Api {
        static @NotNull String make(@NotNull String s) { return s; }
        default @NotNull Object self(@NotNull Object o) { return o; }
      }
      class Impl implements Api {}
      class Plain { String any(String s) { return s; } }
      """;

  /**
   * JUnit supplies a new empty directory for each test.
   */
  @TempDir Path temp;

  @Test
  void commandLinePrintsTheSummaryOrThrowsUsage() throws Exception {
    Path classes = compile(CHECKED);
    // Standard output is swapped for a buffer and restored in finally, so a failing main cannot
    // leave stdout captured for later tests.
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      NotNullInstrumenter.main(new String[] {classes.toString()});
    } finally {
      System.setOut(original);
    }
    // The 10 checks are the sum of 6 parameter checks and 4 return checks; strip drops surrounding
    // whitespace such as the line terminator.
    assertEquals(
        "notnull: " + classes + ": scanned 5 classes, rewrote 3, injected 10 checks"
            + " (6 parameters, 4 return values)",
        out.toString().strip());

    // An empty argument array is reported as an exception carrying the usage text, not as printed
    // output.
    IllegalArgumentException usage =
        assertThrows(IllegalArgumentException.class, () -> NotNullInstrumenter.main(new String[0]));
    assertEquals("usage: notnull-instrumenter <classes-directory>", usage.getMessage());
  }

  @Test
  void javaCallCountsScannedAndRewrittenClassesAndChecks() throws Exception {
    // Of the 5 scanned classes, Impl and Plain declare no @NotNull, which leaves 3 rewritten.
    assertEquals(
        new NotNullInstrumenter.Result(5, 3, 6, 4), NotNullInstrumenter.instrument(compile(CHECKED)));
  }

  @Test
  void javaCallRejectsAPathThatIsNotADirectory() throws Exception {
    // A regular file is rejected as the classes directory, even when it is named like a class
    // file.
    Path file = Files.writeString(temp.resolve("A.class"), "");
    assertThrows(IllegalArgumentException.class, () -> NotNullInstrumenter.instrument(file));
  }

  @Test
  void nullArgumentsAndReturnsFailWithTheContractMessage() throws Exception {
    Class<?> checked = instrumented(CHECKED).loadClass("Checked");
    Object instance = checked.getConstructor().newInstance();

    // Parameter failures throw IllegalArgumentException and return failures throw
    // IllegalStateException, and each message names the parameter or method together with its
    // class.
    assertEquals(
        "Argument for @NotNull parameter 'value' of Checked.echo must not be null",
        failure(IllegalArgumentException.class, () -> method(checked, "echo").invoke(null, nothing())));
    assertEquals(
        "@NotNull method Checked.instance must not return null",
        failure(
            IllegalStateException.class,
            () -> method(checked, "instance").invoke(instance, "o", null)));
    // Non-null values pass through unchanged, so the injected checks do not alter normal results.
    assertEquals("a", method(checked, "echo").invoke(null, "a"));
    assertEquals("r", method(checked, "instance").invoke(instance, "o", "r"));
  }

  @Test
  void checksLoadTheRightSlotInStaticInstanceAndInnerConstructorMethods() throws Exception {
    ClassLoader loader = instrumented(CHECKED);
    Class<?> checked = loader.loadClass("Checked");
    Object outer = checked.getConstructor().newInstance();

    // In the static wide method, a occupies slots 0-1 and b slots 2-3, so c is read from slot 4;
    // both the passing and the failing call depend on that offset.
    assertEquals("ok", method(checked, "wide").invoke(null, 1L, 2.0, "c"));
    assertEquals(
        "Argument for @NotNull parameter 'c' of Checked.wide must not be null",
        failure(IllegalArgumentException.class, () -> method(checked, "wide").invoke(null, 1L, 2.0, null)));
    // In an instance method slot 0 holds this, so o is read from slot 1.
    assertEquals(
        "Argument for @NotNull parameter 'o' of Checked.instance must not be null",
        failure(
            IllegalArgumentException.class,
            () -> method(checked, "instance").invoke(outer, null, "r")));
    // javac gives an inner-class constructor the outer instance as its first parameter, so the
    // reflective signature is (Checked, String) and s sits in slot 2 after this and outer, yet the
    // message still names s.
    var inner = loader.loadClass("Checked$Inner").getConstructor(checked, String.class);
    inner.newInstance(outer, "s");
    assertEquals(
        "Argument for @NotNull parameter 's' of Checked$Inner.<init> must not be null",
        failure(IllegalArgumentException.class, () -> inner.newInstance(outer, null)));
  }

  @Test
  void interfaceStaticAndDefaultMethodsAreChecked() throws Exception {
    ClassLoader loader = instrumented(CHECKED);
    Class<?> api = loader.loadClass("Api");
    // Impl and its implicit constructor are package-private in a package other than this test's,
    // so the constructor is made accessible before use.
    var impl = loader.loadClass("Impl").getDeclaredConstructor();
    impl.setAccessible(true);
    Object implementation = impl.newInstance();

    // The static interface method is invoked with a null receiver, while the default method self
    // runs on the Impl instance.
    assertEquals("x", method(api, "make").invoke(null, "x"));
    assertEquals(
        "Argument for @NotNull parameter 's' of Api.make must not be null",
        failure(IllegalArgumentException.class, () -> method(api, "make").invoke(null, nothing())));
    assertEquals(
        "Argument for @NotNull parameter 'o' of Api.self must not be null",
        failure(
            IllegalArgumentException.class,
            () -> method(api, "self").invoke(implementation, nothing())));
  }

  @Test
  void parameterNamesComeFromMethodParametersThenLocalVariablesThenTheIndex() throws Exception {
    String source =
        """
        public class Names {
          public static void take(long first, @org.jetbrains.annotations.NotNull String second) {}
        }
        """;
    // Each row gives javac options followed by the expected name. MethodParameters from
    // -parameters supplies the name even with -g:none, and -g supplies it from the local variable
    // table. With neither, the name falls back to arg plus the index, which is arg1 here, not
    // arg2, because the index counts parameters even though the long before it takes two slots.
    for (String[] options :
        List.of(
            new String[] {"-parameters", "-g:none", "second"},
            new String[] {"-g", "second"},
            new String[] {"-g:none", "arg1"})) {
      String expected = options[options.length - 1];
      // Arrays.copyOf drops the trailing expected name, leaving only the compiler options.
      Class<?> names =
          instrumented(source, Arrays.copyOf(options, options.length - 1)).loadClass("Names");
      assertEquals(
          "Argument for @NotNull parameter '" + expected + "' of Names.take must not be null",
          failure(IllegalArgumentException.class, () -> method(names, "take").invoke(null, 1L, null)),
          String.join(" ", options));
    }
  }

  @Test
  void provablyNonNullReturnsAreNotChecked() throws Exception {
    String source =
        """
        import org.jetbrains.annotations.NotNull;
        public class Proven {
          public @NotNull Object created() { return new Object(); }
          public @NotNull String constant() { return "c"; }
          static @NotNull String fromStatic() { return "s"; }
          private @NotNull String fromPrivate() { return "p"; }
          public final @NotNull String fromFinal() { return "f"; }
          public @NotNull String callsStatic() { return fromStatic(); }
          public @NotNull String callsPrivate() { return fromPrivate(); }
          public @NotNull String callsFinal() { return fromFinal(); }
          public @NotNull String callsOverridable() { return constant(); }
        }
        """;
    // Only callsOverridable gets a return check, because constant can be overridden. The others
    // return new objects, literals, or results of static, private or final @NotNull methods. One
    // class is scanned and rewritten, with no parameter checks.
    assertEquals(
        new NotNullInstrumenter.Result(1, 1, 0, 1), NotNullInstrumenter.instrument(compile(source)));
  }

  @Test
  void aSecondRunRewritesNothing() throws Exception {
    Path classes = compile(CHECKED);
    NotNullInstrumenter.instrument(classes);
    byte[] once = Files.readAllBytes(classes.resolve("Checked.class"));

    // A second run over the same five classes finds nothing to inject and leaves Checked.class
    // byte-for-byte identical.
    assertEquals(new NotNullInstrumenter.Result(5, 0, 0, 0), NotNullInstrumenter.instrument(classes));
    assertArrayEquals(once, Files.readAllBytes(classes.resolve("Checked.class")));
  }

  /**
   * Compiles the source into a new directory, with org.jetbrains:annotations on the class path and
   * the given javac options, by default -g.
   */
  private Path compile(String source, String... options) throws Exception {
    // Sources and outputs each go into a new temp subdirectory, so repeated compiles within one
    // test do not overwrite each other.
    Path directory = Files.createTempDirectory(temp, "classes");
    // javac requires the file to be named after its public class, which className derives.
    Path file = Files.writeString(Files.createTempDirectory(temp, "src").resolve(className(source)), source);
    // With no options given, -g is used so local variable names are emitted. With explicit
    // options, -g is not added.
    List<String> arguments = new ArrayList<>(List.of(options.length == 0 ? new String[] {"-g"} : options));
    arguments.addAll(
        List.of(
            "-d",
            directory.toString(),
            "-cp",
            Path.of(NotNull.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
            file.toString()));
    // A nonzero javac status fails the test; the null streams send compiler messages to the
    // standard streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(String[]::new)));
    return directory;
  }

  private static String className(String source) {
    // Takes the identifier after the first "public class ", up to a space or brace; for example,
    // "public class Checked {" yields Checked.java.
    return source.split("public class ")[1].split("[ {]")[0] + ".java";
  }

  /** Compiles and instruments the source, then loads it in a fresh class loader. */
  private ClassLoader instrumented(String source, String... options) throws Exception {
    Path classes = compile(source, options);
    NotNullInstrumenter.instrument(classes);
    // With the test's class loader as parent, any class not found in the new directory is resolved
    // through it.
    return new URLClassLoader(new URL[] {classes.toUri().toURL()}, getClass().getClassLoader());
  }

  private static Method method(Class<?> type, String name) throws NoSuchMethodException {
    // Returns the first declared method with that name and opens it to reflection; parameter types
    // are not compared.
    for (Method method : type.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method;
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Passed as the whole varargs array, this calls the method with one null argument. A bare null
   * would instead mean an empty argument list.
   */
  private static Object[] nothing() {
    return new Object[] {null};
  }

  private static String failure(Class<? extends Throwable> expected, Executable call) {
    // Method.invoke and Constructor.newInstance wrap exceptions from the called code in
    // InvocationTargetException, so the cause is checked against the expected type and its message
    // is returned.
    InvocationTargetException thrown = assertThrows(InvocationTargetException.class, call);
    return assertInstanceOf(expected, thrown.getCause()).getMessage();
  }
}
