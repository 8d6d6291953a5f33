/*
 * Marker for fields, parameters and local variables with RUNTIME retention, though annotations on
 * local variables are never readable through reflection.
 */
package annotations;

import com.google.errorprone.annotations.Modifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
@ModifierRequirement(modifier = {Modifier.FINAL})
public @interface FinalVariableMarker {
}
