/*
 * Checker Framework qualifier ranked below TypeUseClassRef and used as the default of its
 * hierarchy. The empty @Target means it cannot be written in source, and @InvisibleQualifier keeps
 * it out of the checker's messages.
 */
package typeuse;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.DefaultQualifierInHierarchy;
import org.checkerframework.framework.qual.InvisibleQualifier;
import org.checkerframework.framework.qual.SubtypeOf;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@SubtypeOf(TypeUseClassRef.class)
@DefaultQualifierInHierarchy
@InvisibleQualifier
public @interface EmptyTargetMarker {
}
