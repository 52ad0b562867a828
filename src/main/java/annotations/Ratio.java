package annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Ratio {
    /**
     * Kept at runtime so the ratio can be read by reflection.
     */
    double value();
}
