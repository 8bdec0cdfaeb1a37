/*
 * Deprecated Transform subtype adding a String decode method that may fail with
 * TransformException.
 */
package app.codec;

@Deprecated
public interface StringDecoder extends Transform {
  public String decodeString(String theString) throws TransformException;
}
