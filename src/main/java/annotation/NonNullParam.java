package annotation;

/** Marks a parameter that must not be null (androidx.annotation.NonNull under another name). */
public @interface NonNullParam {
}
