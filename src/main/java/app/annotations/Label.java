/*
 * Runtime-retained method qualifier keyed by a string, letting two bindings of the same type be
 * told apart by label.
 */
package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Target(ElementType.METHOD)

@Retention(RetentionPolicy.RUNTIME)

@Documented
public @interface Label {
    String value();
}
