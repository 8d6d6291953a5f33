package app.typeuse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import app.typequal.AllowedLocations;
import app.typequal.DefaultForLocation;
import app.typequal.Supertypes;

import org.checkerframework.framework.qual.TypeUseLocation;

/**
 * Applied by default to lower bounds, but may be written explicitly only on lower or upper bounds.
 */
@Documented
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Supertypes(TypeUseMarker.class)
@DefaultForLocation(TypeUseLocation.LOWER_BOUND)
@AllowedLocations({TypeUseLocation.EXPLICIT_LOWER_BOUND, TypeUseLocation.EXPLICIT_UPPER_BOUND})
public @interface BoundedTypeUse {
}
