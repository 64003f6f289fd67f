/*
 * Maps an id to a stable bucket from 1 to 100; floorMod keeps negative hash codes in range, and
 * null is bucketed like empty.
 */
package com.melteno.rate_control;

/**
 * 根据用户 ID 映射到 [1, 100] 的稳定分桶值。
 */
public final class AccountHashMod {
  private AccountHashMod() {
  }

  /**
   * 对空值保持稳定输入，并以 [1, 100] 的桶编号表达百分比抽样结果。
   */
  public static int hashAndMod100(String id) {
    String id2 = (id == null) ? "" : id;
    return 1 + Math.floorMod(id2.hashCode(), 100);
  }
}
