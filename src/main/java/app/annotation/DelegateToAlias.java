package app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import o5.v_2;

/**
 * Same targets and retention as its siblings. v_2 refers directly to TypeMarker.
 */
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@v_2(TypeMarker.class)
public @interface DelegateToAlias { }
