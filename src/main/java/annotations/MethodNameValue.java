/*
 * Method annotation carrying one string, kept in class files but not at runtime.
 */
package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD})
public @interface MethodNameValue {
    // A default is declared, so uses may omit the value.
    String value() default "";
}
