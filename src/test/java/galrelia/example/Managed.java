package galrelia.example;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the example's classes that the loader registers as beans.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Managed {
    String name() default "";
    String[] aliases() default {};
}
