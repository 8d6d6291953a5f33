/*
 * Type-use qualifier ranked directly below TypeUseMarker, and itself the parent of
 * EmptyTargetMarker, the default in that hierarchy.
 */
package typeuse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.SubtypeOf;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE})
@SubtypeOf(TypeUseMarker.class)
public @interface TypeUseClassRef {
}
