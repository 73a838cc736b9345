/*
 * Marks a method as a TCC try step and is read at runtime. The confirm and cancel method names
 * default to empty strings, and exceptionNotRollBack defaults to true.
 */
package net.dralania.mule.tccTransaction.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mule分布式事务操作注解
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface MuleTcc {
    /**
     * 确认方法
     */
    String confirmMethod() default "";

    /**
     * 取消方法
     */
    String cancelMethod() default "";

    boolean currentMethod() default false;

    /**
     * 当在try过程中发生异常，是否不进行回滚
     */
    boolean exceptionNotRollBack() default true;
}
