/*
 * Method marker with default CLASS retention, shown in generated Javadoc.
 */
package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD})
public @interface DocumentedMethodMarker {
}
