/*
 * Deprecated single-method contract that transforms any Object, failing with the checked
 * TransformException; both decoder interfaces extend it.
 */
package app.codec;

@Deprecated
public interface Transform {
  public Object transform(Object object) throws TransformException;
}
