package typeuse;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import qualifiermeta.HierarchyQualifier;
import qualifiermeta.SpecialQualifier;
import qualifiermeta.SubtypeOf;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@SubtypeOf(TypeUseClassRef.class)
@HierarchyQualifier
@SpecialQualifier
public @interface EmptyTargetMarker {
}
