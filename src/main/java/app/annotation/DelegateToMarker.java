/*
 * Declares a runtime-retained type-use qualifier directly below TypeMarker, so types marked
 * DelegateToFactory also count as DelegateToMarker types.
 */
package app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.SubtypeOf;

@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@SubtypeOf(TypeMarker.class)
public @interface DelegateToMarker { }
