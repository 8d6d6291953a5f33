package app.typeuse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import app.typequal.QualifierMarker;
import app.typequal.Supertypes;
import app.typequal.TopQualifier;

/**
 * Top of the hierarchy: it lists no supertypes, so every other qualifier here descends from it.
 */
@Documented
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Supertypes({})
@TopQualifier
@QualifierMarker
public @interface UnannotatedTypeUse {
}
