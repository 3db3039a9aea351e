package com.mideria;

/**
 * Library in general can only work on one thing at a time so keep track of
 * busy-ness in one place.
 */
class ActionGate {
  /**
   * This flag is static, so every IdentityWallet in the process shares one busy state.
   */
  private static boolean available = true;

  protected static boolean isAvailable() {
    return available;
  }

  protected static void markBusy() {
    available = false;
  }

  protected static void markFree() {
    available = true;
  }
}
