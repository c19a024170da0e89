package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field's position in the packed array of its Packable class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PackIndex {
    /**
     * Only the relative order counts: gaps are allowed, since a field's position in the array is
     * its place in the sorted list.
     */
    int index();
}
