/*
 * Method or constructor annotation whose string value must be supplied at every use.
 */
package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodOrCtorName {
    String value();
}
