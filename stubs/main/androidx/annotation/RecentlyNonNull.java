// Stand-in for androidx.annotation.RecentlyNonNull (a metalava stub annotation that the
// androidx.annotation jar does not contain).
package androidx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface RecentlyNonNull {
}
