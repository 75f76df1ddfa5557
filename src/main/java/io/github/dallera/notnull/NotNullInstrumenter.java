package io.github.dallera.notnull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/** Injects eager null checks for {@code @NotNull} contracts into compiled class files. */
public final class NotNullInstrumenter {

  /**
   * Descriptor of org.jetbrains.annotations.NotNull, as it appears in class files.
   */
  static final String NOT_NULL_DESCRIPTOR = "Lorg/jetbrains/annotations/NotNull;";

  private NotNullInstrumenter() {}

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      throw new IllegalArgumentException("usage: notnull-instrumenter <classes-directory>");
    }
    Path classesRoot = Path.of(args[0]);
    Result result = instrument(classesRoot);
    System.out.println(result.describe(classesRoot));
  }

  /**
   * Rewrites every class file under {@code classesRoot} in place, inserting a fail-fast null check
   * at method entry for each {@code @NotNull} parameter and before returning a possibly null value
   * from each method whose return value is annotated {@code @NotNull}. Classes that already carry
   * the check methods are left untouched.
   */
  public static Result instrument(Path classesRoot) throws IOException {
    if (!Files.isDirectory(classesRoot)) {
      throw new IllegalArgumentException("not a classes directory: " + classesRoot);
    }
    List<Path> classFiles = new ArrayList<>();
    try (Stream<Path> tree = Files.walk(classesRoot)) {
      // Sorting gives a deterministic processing order.
      tree.filter(path -> path.getFileName().toString().endsWith(".class"))
          .sorted()
          .forEach(classFiles::add);
    }

    int rewritten = 0;
    int parameterChecks = 0;
    int returnChecks = 0;
    for (Path classFile : classFiles) {
      byte[] compiled = Files.readAllBytes(classFile);
      ClassReader reader = new ClassReader(compiled);
      // The planning pass runs first so that classes needing no change are never written.
      ContractPlan plan = ContractPlanner.plan(reader);
      if (!plan.needsRewrite()) {
        continue;
      }
      // Passing the reader lets unchanged methods be copied as they are. Injected code adds no
      // branches to existing methods, so only max sizes are recomputed.
      ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
      ContractInjector injector = new ContractInjector(writer, plan);
      reader.accept(injector, 0);
      Files.write(classFile, writer.toByteArray());
      rewritten++;
      parameterChecks += injector.parameterChecks();
      returnChecks += injector.returnChecks();
    }
    // scanned counts every class file found, including those left unchanged.
    return new Result(classFiles.size(), rewritten, parameterChecks, returnChecks);
  }

  /** Summary of one instrumentation run. */
  public record Result(int scanned, int rewritten, int parameterChecks, int returnChecks) {

    public int checkPoints() {
      return parameterChecks + returnChecks;
    }

    String describe(Path classesRoot) {
      return "notnull: "
          + classesRoot
          + ": scanned "
          + scanned
          + " classes, rewrote "
          + rewritten
          + ", injected "
          + checkPoints()
          + " checks ("
          + parameterChecks
          + " parameters, "
          + returnChecks
          + " return values)";
    }
  }
}
