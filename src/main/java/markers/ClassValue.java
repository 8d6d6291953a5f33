/*
 * Dagger map key: a binding method or field tagged with it adds a map entry keyed by the given
 * Class, and the key stays visible at runtime.
 */
package markers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@dagger.MapKey
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface ClassValue {
    Class<?> value();
}
