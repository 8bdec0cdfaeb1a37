/*
 * Deprecated ObjectTransform subtype adding a String encode method that may fail with
 * ObjectTransformException.
 */
package app.codec;

@Deprecated
public interface StringEncoder extends ObjectTransform {
  public String encodeString(String str) throws ObjectTransformException;
}
