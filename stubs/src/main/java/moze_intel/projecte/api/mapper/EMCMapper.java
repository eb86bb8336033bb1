// Stand-in for ProjectE 1.21.1's @EMCMapper: marks a class ProjectE calls when it maps EMC values.
package moze_intel.projecte.api.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EMCMapper {
    int priority() default 0;
}
