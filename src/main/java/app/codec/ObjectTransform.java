/*
 * Deprecated single-method contract that converts any Object, failing with the checked
 * ObjectTransformException; both encoder interfaces extend it.
 */
package app.codec;

@Deprecated
public interface ObjectTransform{
  public Object convert(Object source) throws ObjectTransformException;
}
