/*
 * Marks a field with a required key plus an index, a scale and an optional flag, kept at runtime
 * so reflection can read them.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 設定項目を特定のフィールドと関連付けるためのアノテーションです。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigField {
    int index() default -1;
    String key();
    float scale() default 0.0f;
    boolean optional() default false;
}
