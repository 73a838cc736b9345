package net.dralania.mule.tccTransaction.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库字段标记
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@Documented
public @interface DbField {
    /**
     * 数据库字段名称
     */
    String value();

    /**
     * 是否序列化
     */
    boolean serializer() default false;
}
