package app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import o5.e0_2;

/**
 * Same targets and retention as its siblings. e0_2 names DelegateToMarker, which itself names
 * TypeMarker.
 */
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@e0_2(DelegateToMarker.class)
public @interface DelegateToFactory { }
