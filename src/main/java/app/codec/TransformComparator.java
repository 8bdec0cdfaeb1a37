/*
 * Deprecated raw Comparator whose compare takes two untyped Objects; it has a no-argument
 * constructor and one that accepts a StringEncoder.
 */
package app.codec;

import java.util.Comparator;

@Deprecated
public class TransformComparator implements Comparator {
  public TransformComparator() {
    throw new RuntimeException("Stub!");
  }

  @Override
  public int compare(Object object1, Object object2) {
    throw new RuntimeException("Stub!");
  }

  public TransformComparator(StringEncoder stringEncoder) {
    throw new RuntimeException("Stub!");
  }
}
