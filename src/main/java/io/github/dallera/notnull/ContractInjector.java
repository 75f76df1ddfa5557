/*
 * Second pass of the rewrite: copies a class to the delegate writer while inserting the null
 * checks planned in ContractPlan. For each method whose contract injects something, an inner
 * visitor adds a helper call at method entry for every @NotNull parameter. It also adds a second
 * helper call before each ARETURN whose value may be null. The inner visitors set flags and
 * counters shared on the outer instance. visitEnd, which ASM calls after all methods, reads the
 * flags so only the helpers some method actually calls are emitted.
 */
package io.github.dallera.notnull;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class ContractInjector extends ClassVisitor {
  /**
   * ContractPlanner treats any method starting with this prefix as proof the class was rewritten
   * before, so a second run leaves the class alone.
   */
  static final String CHECK_METHOD_PREFIX = "$$$notNullCheck$$$";

  static final String PARAMETER_CHECK = CHECK_METHOD_PREFIX + '0';
  static final String RETURN_CHECK = CHECK_METHOD_PREFIX + '1';

  /**
   * Both helpers take the value to test and the exception message and return nothing; call sites
   * and generated bodies must agree on this descriptor.
   */
  private static final String CHECK_DESCRIPTOR = "(Ljava/lang/Object;Ljava/lang/String;)V";
  private static final String IAE = "java/lang/IllegalArgumentException";
  private static final String ISE = "java/lang/IllegalStateException";

  private final ContractPlan plan;

  /**
   * Per-class counts of injected call sites, read by the instrumenter after the reader finishes to
   * build its run summary.
   */
  private int parameterChecks;
  private int returnChecks;
  /**
   * Set by any method that receives a check, so each helper is generated at most once and only
   * when something calls it.
   */
  private boolean parameterCheckNeeded;
  private boolean returnCheckNeeded;

  ContractInjector(ClassVisitor delegate, ContractPlan plan) {
    super(Opcodes.ASM9, delegate);
    this.plan = plan;
  }

  int parameterChecks() {
    return parameterChecks;
  }

  int returnChecks() {
    return returnChecks;
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    // The delegate's visitor is fetched first so that methods without a contract, or dropped by
    // the delegate, pass through unchanged.
    MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);
    ContractPlan.MethodContract contract = plan.contract(name, descriptor);
    if (methodVisitor == null || contract == null || !contract.injects()) {
      return methodVisitor;
    }
    return new InjectingMethodVisitor(methodVisitor, plan, contract);
  }

  @Override
  public void visitEnd() {
    // All methods have been visited by now, so the flags are final; the helpers must be added
    // before super.visitEnd closes the class.
    if (parameterCheckNeeded) {
      generateCheck(PARAMETER_CHECK, IAE);
    }
    if (returnCheckNeeded) {
      generateCheck(RETURN_CHECK, ISE);
    }
    super.visitEnd();
  }

  /**
   * Emits a private static synthetic method that returns normally when its first argument is
   * non-null and otherwise throws exceptionClass built with the message in its second argument.
   */
  private void generateCheck(String name, String exceptionClass) {
    MethodVisitor check =
        super.visitMethod(
            Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
            name,
            CHECK_DESCRIPTOR,
            null,
            null);
    check.visitCode();
    check.visitVarInsn(Opcodes.ALOAD, 0);
    Label pass = new Label();
    // A non-null value jumps over the throw; null falls through to construct and throw the
    // exception.
    check.visitJumpInsn(Opcodes.IFNONNULL, pass);
    check.visitTypeInsn(Opcodes.NEW, exceptionClass);
    check.visitInsn(Opcodes.DUP);
    check.visitVarInsn(Opcodes.ALOAD, 1);
    check.visitMethodInsn(
        Opcodes.INVOKESPECIAL, exceptionClass, "<init>", "(Ljava/lang/String;)V", false);
    check.visitInsn(Opcodes.ATHROW);
    check.visitLabel(pass);
    // The frame is written by hand because the instrumenter's writer computes only maxs, not
    // frames; locals and an empty stack match method entry, hence F_SAME.
    check.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
    check.visitInsn(Opcodes.RETURN);
    // Zero sizes are placeholders that the COMPUTE_MAXS writer recalculates.
    check.visitMaxs(0, 0);
    check.visitEnd();
  }

  /**
   * Wraps one method that has a contract and forwards every instruction, updating canBeNull after
   * each. canBeNull models whether the reference on top of the operand stack may be null, so
   * return checks can be skipped right after NEW or LDC, for example.
   */
  private final class InjectingMethodVisitor extends MethodVisitor {
    private final ContractPlan plan;
    private final ContractPlan.MethodContract contract;
    private boolean canBeNull;

    private InjectingMethodVisitor(
        MethodVisitor methodVisitor, ContractPlan plan, ContractPlan.MethodContract contract) {
      super(Opcodes.ASM9, methodVisitor);
      this.plan = plan;
      this.contract = contract;
    }

    @Override
    public void visitCode() {
      super.visitCode();
      // Checks go right after visitCode so they run before any original instruction; they are sent
      // through super, so they leave canBeNull untouched.
      injectParameterChecks();
    }

    @Override
    public void visitLabel(Label label) {
      super.visitLabel(label);
      // Control may join here from other paths, so the top of stack is unknown.
      canBeNull = true;
    }

    @Override
    public void visitInsn(int opcode) {
      // DUP keeps a copy for the original ARETURN while the helper consumes the copy and the
      // message, leaving the stack as it was. For method get in class a/b/C the message reads
      // "@NotNull method a.b.C.get must not return null".
      if (opcode == Opcodes.ARETURN && contract.checkReturn() && canBeNull) {
        returnCheckNeeded = true;
        super.visitInsn(Opcodes.DUP);
        super.visitLdcInsn(
            "@NotNull method "
                + plan.binaryClassName()
                + '.'
                + contract.methodName()
                + " must not return null");
        // The interface flag must match the owner, since the JVM requires it for calls to methods
        // declared in an interface.
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            plan.internalName(),
            RETURN_CHECK,
            CHECK_DESCRIPTOR,
            plan.isInterface());
        returnChecks++;
      }
      super.visitInsn(opcode);
      canBeNull = NullabilityTracker.after(opcode, canBeNull);
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
      super.visitIntInsn(opcode, operand);
      canBeNull = NullabilityTracker.after(opcode, canBeNull);
    }

    @Override
    public void visitVarInsn(int opcode, int varIndex) {
      super.visitVarInsn(opcode, varIndex);
      canBeNull = NullabilityTracker.after(opcode, canBeNull);
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
      super.visitTypeInsn(opcode, type);
      canBeNull = NullabilityTracker.after(opcode, canBeNull);
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
      super.visitFieldInsn(opcode, owner, name, descriptor);
      canBeNull = NullabilityTracker.after(opcode, canBeNull);
    }

    @Override
    public void visitMethodInsn(
        int opcode, String owner, String name, String descriptor, boolean isInterface) {
      super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
      // A constructor call is treated as leaving the object created by a preceding NEW on top,
      // which cannot be null.
      if (opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name)) {
        canBeNull = false;
        return;
      }
      // A direct call counts as non-null only when the plan proves it: same class, a method that
      // cannot be overridden, and an annotated return. Interface calls and anything else count as
      // possibly null.
      if (opcode == Opcodes.INVOKESTATIC
          || opcode == Opcodes.INVOKEVIRTUAL
          || opcode == Opcodes.INVOKESPECIAL) {
        canBeNull = !plan.alwaysNotNull(owner, name, descriptor);
        return;
      }
      canBeNull = true;
    }

    @Override
    public void visitInvokeDynamicInsn(
        String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
      super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
      canBeNull = NullabilityTracker.after(Opcodes.INVOKEDYNAMIC, canBeNull);
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
      super.visitJumpInsn(opcode, label);
      canBeNull = NullabilityTracker.after(opcode, canBeNull);
    }

    @Override
    public void visitLdcInsn(Object value) {
      super.visitLdcInsn(value);
      canBeNull = NullabilityTracker.after(Opcodes.LDC, canBeNull);
    }

    @Override
    public void visitIincInsn(int varIndex, int increment) {
      // IINC pushes nothing but is conservatively treated as unknown.
      super.visitIincInsn(varIndex, increment);
      canBeNull = true;
    }

    @Override
    public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
      super.visitMultiANewArrayInsn(descriptor, numDimensions);
      canBeNull = false;
    }

    private void injectParameterChecks() {
      for (ContractPlan.ParameterCheck parameterCheck : contract.parameterChecks()) {
        parameterCheckNeeded = true;
        super.visitVarInsn(Opcodes.ALOAD, parameterCheck.slot());
        super.visitLdcInsn(
            "Argument for @NotNull parameter '"
                + parameterCheck.name()
                + "' of "
                + plan.binaryClassName()
                + '.'
                + contract.methodName()
                + " must not be null");
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            plan.internalName(),
            PARAMETER_CHECK,
            CHECK_DESCRIPTOR,
            plan.isInterface());
        parameterChecks++;
      }
    }
  }
}
