package qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import typequal.HierarchyDefault;
import typequal.Supertypes;

/** Root type qualifier of the hierarchy; it has no supertypes. */
@Supertypes({})
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@HierarchyDefault
public @interface DefaultQualifier {}
