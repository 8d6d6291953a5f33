/*
 * Runtime meta-annotation listing the classes permitted by the annotation it marks; the list is
 * empty by default.
 */
package app.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedTypes {

    Class<?>[] allowedTypes() default {};
}
