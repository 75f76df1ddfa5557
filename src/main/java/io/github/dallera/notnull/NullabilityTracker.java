package io.github.dallera.notnull;

import org.objectweb.asm.Opcodes;

/** Stack-effect rules used to model whether a value on top of the operand stack can be null. */
final class NullabilityTracker {

  private NullabilityTracker() {}

  /** Whether the value on top of the operand stack is possibly null after executing {@code opcode}. */
  static boolean after(int opcode, boolean currentCanBeNull) {
    return switch (opcode) {
      // Allocations and LDC constants always push non-null values.
      case Opcodes.NEW,
          Opcodes.NEWARRAY,
          Opcodes.ANEWARRAY,
          Opcodes.MULTIANEWARRAY,
          Opcodes.LDC -> false;
      // These leave the tracked value unchanged. CHECKCAST keeps the same reference.
      case Opcodes.NOP,
          Opcodes.L2F,
          Opcodes.L2D,
          Opcodes.F2I,
          Opcodes.F2L,
          Opcodes.F2D,
          Opcodes.D2I,
          Opcodes.GOTO,
          Opcodes.JSR,
          Opcodes.RET,
          Opcodes.CHECKCAST -> currentCanBeNull;
      // Every other opcode is treated as possibly null, so a following ARETURN keeps its check.
      default -> true;
    };
  }
}
