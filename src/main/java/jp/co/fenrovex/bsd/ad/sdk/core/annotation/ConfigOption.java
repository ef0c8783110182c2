/*
 * Has the same elements and defaults as ConfigField and is also retained at runtime; only key must
 * be given.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigOption {
    int index() default -1;
    String key();
    float scale() default 0.0f;
    boolean optional() default false;
}
