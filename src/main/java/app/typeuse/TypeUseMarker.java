package app.typeuse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import app.typequal.Supertypes;

/**
 * Sits directly below UnannotatedTypeUse in the qualifier hierarchy; BoundedTypeUse sits below
 * this one.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Supertypes(UnannotatedTypeUse.class)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeUseMarker {
}
