/*
 * Creates a new, uncompleted CompletableFuture for the caller to complete.
 */
package unnamed;

import java.util.concurrent.CompletableFuture;

public abstract class Futures {
 public static CompletableFuture newFuture() {
  return new CompletableFuture();
 }
}
