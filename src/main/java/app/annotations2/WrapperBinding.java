/*
 * Type annotation with a required name and an optional list of wrapper classes, empty by default,
 * kept in class files only.
 */
package app.annotations2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface WrapperBinding {
    String name();

    Class<?>[] wrappers() default {};
}
