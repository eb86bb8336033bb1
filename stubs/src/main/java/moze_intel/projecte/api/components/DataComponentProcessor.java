// Stand-in for ProjectE 1.21.1's @DataComponentProcessor: marks a class that adjusts the EMC of stacks with data.
package moze_intel.projecte.api.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataComponentProcessor {
    int priority() default 0;
}
