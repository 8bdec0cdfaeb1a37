/*
 * Deprecated Transform subtype adding a byte-array decode method that may fail with
 * TransformException.
 */
package app.codec;

@Deprecated
public interface BytesDecoder extends Transform {
  public byte[] decodeBytes(byte[] bytes) throws TransformException;
}
