/*
 * First pass over a class file: it reads without changing anything and turns class-retention
 * @NotNull annotations into a ContractPlan. plan feeds the whole class to a fresh planner, which
 * records the class name and interface flag and creates one MethodPlanner per method with a body.
 * Each MethodPlanner gathers annotated parameter indexes, the return annotation and parameter
 * names as ASM visits them. contract() then converts these into slot-based checks once reading is
 * done. Meeting an existing helper method marks the class as already instrumented.
 */
package io.github.dallera.notnull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;
import org.objectweb.asm.TypeReference;

final class ContractPlanner extends ClassVisitor {

  private String internalName;
  private boolean isInterface;
  private boolean alreadyInstrumented;
  private final List<MethodPlanner> methods = new ArrayList<>();

  private ContractPlanner() {
    super(Opcodes.ASM9);
  }

  /**
   * A new planner per class keeps state from leaking between files; flags 0 keep debug info, so
   * local variable names reach visitLocalVariable.
   */
  static ContractPlan plan(ClassReader reader) {
    ContractPlanner planner = new ContractPlanner();
    reader.accept(planner, 0);
    return planner.plan();
  }

  @Override
  public void visit(
      int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.internalName = name;
    this.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    // Abstract and native methods have no code to check, so they get no contract and the injector
    // passes them through.
    if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
      return null;
    }
    // A helper from an earlier run means the class was already rewritten; the flag makes
    // needsRewrite false so checks are not added twice.
    if (name.startsWith(ContractInjector.CHECK_METHOD_PREFIX)) {
      alreadyInstrumented = true;
      return null;
    }
    MethodPlanner method = new MethodPlanner(access, name, descriptor);
    methods.add(method);
    return method;
  }

  private ContractPlan plan() {
    // Keys are name plus descriptor, matching the lookups in ContractPlan, and entries keep class
    // order.
    Map<String, ContractPlan.MethodContract> contracts = new LinkedHashMap<>();
    for (MethodPlanner method : methods) {
      contracts.put(method.key(), method.contract());
    }
    // The binary name only swaps slashes for dots, e.g. "a/b/C" becomes "a.b.C", for use in
    // messages.
    return new ContractPlan(
        internalName, internalName.replace('/', '.'), isInterface, alreadyInstrumented, contracts);
  }

  private static final class MethodPlanner extends MethodVisitor {

    private final int access;
    private final String name;
    private final String descriptor;
    /**
     * Annotation indexes count from the annotable parameters, which can differ from descriptor
     * indexes; contract() reconciles them.
     */
    private final Set<Integer> annotatedParameters = new TreeSet<>();
    private final List<String> declaredParameterNames = new ArrayList<>();
    private final Map<Integer, String> localNames = new HashMap<>();
    /**
     * -1 means no invisible annotable count was seen, in which case annotation and descriptor
     * indexes are taken to match.
     */
    private int annotableParameterCount = -1;
    private boolean annotatedReturn;

    private MethodPlanner(int access, String name, String descriptor) {
      super(Opcodes.ASM9);
      this.access = access;
      this.name = name;
      this.descriptor = descriptor;
    }

    String key() {
      return name + descriptor;
    }

    @Override
    public void visitParameter(String parameterName, int parameterAccess) {
      declaredParameterNames.add(parameterName);
      super.visitParameter(parameterName, parameterAccess);
    }

    @Override
    public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
      // Only the invisible count matters, because only invisible (class-retention) @NotNull
      // annotations are matched.
      if (!visible) {
        annotableParameterCount = parameterCount;
      }
      super.visitAnnotableParameterCount(parameterCount, visible);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
      if (isNotNull(annotationDescriptor, visible)) {
        // A declaration annotation on the method applies to its return value.
        annotatedReturn = true;
      }
      return super.visitAnnotation(annotationDescriptor, visible);
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(
        int parameter, String annotationDescriptor, boolean visible) {
      if (isNotNull(annotationDescriptor, visible)) {
        annotatedParameters.add(parameter);
      }
      return super.visitParameterAnnotation(parameter, annotationDescriptor, visible);
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(
        int typeRef, TypePath typePath, String annotationDescriptor, boolean visible) {
      // A null type path means the annotation is on the type itself, not on a type argument or
      // array element; the sort sits in the top byte of typeRef.
      if (isNotNull(annotationDescriptor, visible) && typePath == null) {
        int sort = typeRef >>> 24;
        if (sort == TypeReference.METHOD_FORMAL_PARAMETER) {
          annotatedParameters.add(new TypeReference(typeRef).getFormalParameterIndex());
        } else if (sort == TypeReference.METHOD_RETURN) {
          annotatedReturn = true;
        }
      }
      return super.visitTypeAnnotation(typeRef, typePath, annotationDescriptor, visible);
    }

    @Override
    public void visitLocalVariable(
        String localName, String localDescriptor, String signature, Label start, Label end, int index) {
      // The first name recorded for a slot wins; later entries reusing the slot are ignored.
      localNames.putIfAbsent(index, localName);
      super.visitLocalVariable(localName, localDescriptor, signature, start, end, index);
    }

    ContractPlan.MethodContract contract() {
      Type[] arguments = Type.getArgumentTypes(descriptor);
      // Example: three descriptor arguments with an annotable count of 2 give shift 1, so
      // annotation index 0 matches descriptor index 1. A count above the argument total is
      // ignored.
      int shift =
          annotableParameterCount >= 0 && annotableParameterCount <= arguments.length
              ? arguments.length - annotableParameterCount
              : 0;

      List<ContractPlan.ParameterCheck> checks = new ArrayList<>();
      // Instance methods start after slot 0 for this, and long or double take two slots: in an
      // instance method (JLjava/lang/String;)V the String sits at slot 3.
      int slot = (access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
      for (int index = 0; index < arguments.length; index++) {
        Type argument = arguments[index];
        // Primitive parameters cannot be null, so an annotation on one adds no check.
        if (isReference(argument) && annotatedParameters.contains(index - shift)) {
          checks.add(new ContractPlan.ParameterCheck(slot, parameterName(index, slot)));
        }
        slot += argument.getSize();
      }

      boolean returnNotNull = annotatedReturn && isReference(Type.getReturnType(descriptor));
      // Static, final or private methods cannot be overridden, which lets alwaysNotNull trust
      // their return annotation for same-class calls.
      boolean stable =
          (access & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_PRIVATE)) != 0;

      // Bridge methods keep their flags for alwaysNotNull but get no checks injected.
      if ((access & Opcodes.ACC_BRIDGE) != 0) {
        return new ContractPlan.MethodContract(name, stable, returnNotNull, List.of(), false);
      }
      // A return check is placed exactly when the return is annotated and is a reference type.
      return new ContractPlan.MethodContract(
          name, stable, returnNotNull, List.copyOf(checks), returnNotNull);
    }

    /**
     * Name lookup order: the MethodParameters entry at the descriptor index, then the local
     * variable name at the parameter's slot, else "arg" plus the index, e.g. "arg2".
     */
    private String parameterName(int index, int slot) {
      if (index < declaredParameterNames.size()) {
        String declared = declaredParameterNames.get(index);
        if (declared != null && !declared.isBlank()) {
          return declared;
        }
      }
      String local = localNames.get(slot);
      if (local != null && !local.isBlank()) {
        return local;
      }
      return "arg" + index;
    }

    private static boolean isNotNull(String annotationDescriptor, boolean visible) {
      // Matches only invisible, that is class-retention, annotations with exactly this descriptor.
      return !visible && NotNullInstrumenter.NOT_NULL_DESCRIPTOR.equals(annotationDescriptor);
    }

    private static boolean isReference(Type type) {
      int sort = type.getSort();
      return sort == Type.OBJECT || sort == Type.ARRAY;
    }
  }
}
