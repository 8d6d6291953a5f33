package qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import typequal.ApplicableLocations;
import typequal.DefaultLocation;
import typequal.Supertypes;

import org.checkerframework.framework.qual.TypeUseLocation;

/** Type qualifier below {@link Qualifier}, used by default on lower bounds. */
@Supertypes(Qualifier.class)
@DefaultLocation(TypeUseLocation.LOWER_BOUND)
@ApplicableLocations({TypeUseLocation.EXPLICIT_LOWER_BOUND, TypeUseLocation.EXPLICIT_UPPER_BOUND})
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LowerBoundQualifier {}
