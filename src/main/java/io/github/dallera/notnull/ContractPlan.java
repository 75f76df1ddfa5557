/*
 * Immutable result of the first pass over one class: its names, whether it is an interface or
 * already rewritten, and a contract for each method with code, keyed by name plus descriptor, e.g.
 * "get()Ljava/lang/Object;".
 */
package io.github.dallera.notnull;

import java.util.List;
import java.util.Map;

record ContractPlan(
    String internalName,
    String binaryClassName,
    boolean isInterface,
    boolean alreadyInstrumented,
    Map<String, MethodContract> contracts) {

  boolean needsRewrite() {
    return !alreadyInstrumented && contracts.values().stream().anyMatch(MethodContract::injects);
  }

  MethodContract contract(String name, String descriptor) {
    return contracts.get(name + descriptor);
  }

  boolean alwaysNotNull(String owner, String name, String descriptor) {
    if (!internalName.equals(owner)) {
      return false;
    }
    MethodContract contract = contracts.get(name + descriptor);
    return contract != null && contract.stable() && contract.returnNotNull();
  }

  record MethodContract(
      String methodName,
      boolean stable,
      boolean returnNotNull,
      List<ParameterCheck> parameterChecks,
      boolean checkReturn) {

    boolean injects() {
      return !parameterChecks.isEmpty() || checkReturn;
    }
  }

  record ParameterCheck(int slot, String name) {}
}
