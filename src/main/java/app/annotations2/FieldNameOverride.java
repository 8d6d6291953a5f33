/*
 * Field annotation with an optional name, empty by default, kept in class files but not at
 * runtime.
 */
package app.annotations2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface FieldNameOverride {
    String name() default "";
}
