/*
 * Checked exception whose public constructor rejects an empty detail message through
 * Preconditions.
 */
package app.startup;

import a3.Preconditions;

public class DetailedException extends Exception {
  @Deprecated
  protected DetailedException() {
  }

  public DetailedException(String message) {
    super(message);
    Preconditions.checkNotEmpty(message, "Detail message must not be empty");
  }
}
