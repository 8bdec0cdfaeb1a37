/*
 * Deprecated ObjectTransform subtype adding a byte-array encode method that may fail with
 * ObjectTransformException.
 */
package app.codec;

@Deprecated
public interface BytesEncoder extends ObjectTransform {
  public byte[] encodeBytes(byte[] bytes) throws ObjectTransformException;
}
