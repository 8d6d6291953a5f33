/*
 * Runtime-retained method qualifier carrying an int, so bindings whose numbers differ count as
 * distinct while equal numbers match.
 */
package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Documented
@Qualifier
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PriorityLevel {
    int value();
}
