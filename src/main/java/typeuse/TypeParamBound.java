/*
 * Root qualifier of its own Checker Framework hierarchy, since @SubtypeOf is empty, and the
 * default wherever no qualifier is written. @DefaultFor also applies it to every use of Void and
 * to upper and lower bounds of type variables and wildcards. It can be placed on type uses and on
 * type parameter declarations.
 */
package typeuse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.DefaultFor;
import org.checkerframework.framework.qual.DefaultQualifierInHierarchy;
import org.checkerframework.framework.qual.SubtypeOf;

import org.checkerframework.framework.qual.TypeUseLocation;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_PARAMETER, ElementType.TYPE_USE})
@SubtypeOf({})
@DefaultFor(types = {Void.class}, value = {TypeUseLocation.UPPER_BOUND, TypeUseLocation.LOWER_BOUND})
@DefaultQualifierInHierarchy
public @interface TypeParamBound {
}
