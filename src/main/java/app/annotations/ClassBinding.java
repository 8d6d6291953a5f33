/*
 * Runtime-retained method qualifier whose value is a Class, so injection can tell apart bindings
 * of one type by class.
 */
package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Documented @Qualifier
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassBinding {
    Class<?> value();
}
