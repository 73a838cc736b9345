/*
 * Holds a process-wide singleton that bridges to a pluggable object container: outside code
 * injects an ObjectContext, and type lookups go through it. containsBean turns any lookup failure
 * into false. chooseFirstExists uses containsBean to pick either the target's concrete class or
 * one of its interfaces that is registered and declares a given method. Lookups made before
 * injection fail the context check.
 */
package net.dralania.mule.tccTransaction.kit;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import net.dralania.Assert;
import net.dralania.ObjectKit.LogKit;
import net.dralania.ObjectKit.MethodKit;
import net.dralania.ObjectKit.StrKit;
import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;

/**
 * @类名称: ObjectContextHolder
 **/
@Slf4j
public class ObjectContextHolder {

    private ObjectContext objectContext;
    /**
     * Private, so the only instance is the one created by the enum below.
     */
    private ObjectContextHolder() {
    }

    public static ObjectContextHolder getInstance() {
        return ObjectContextEnum.INSTANCE.getObjectContextHolder();
    }

    /**
     * Synchronized so concurrent injections do not interleave; a second injection replaces the
     * first after a warning rather than being rejected.
     */
    public synchronized void setObjectContext(ObjectContext objectContext) {
        if (this.objectContext != null) {
            LogKit.warn(log, "重复注入对象上下文，之前上下文以及被替换...");
        }
        this.objectContext = objectContext;
    }


    public Class<?> chooseFirstExists(Object target, Method method) {
        //先查询实现类
        if (containsBean(target.getClass())) {
            return target.getClass();
        }
        // 实现类不存在时，查找存在于上下文中且声明了该方法的接口
        String name = method.getName();
        Class<?>[] parameterTypes = method.getParameterTypes();
        // Only interfaces declared directly on the target's class are checked, not those of
        // superclasses, in declaration order. The first one that is both registered and declares
        // this name with these exact parameter types wins.
        Class<?>[] classes = target.getClass().getInterfaces();
        for (Class<?> aClass : classes) {
            if (containsBean(aClass)
                    && MethodKit.existSpecifiedMethod(aClass, name, parameterTypes)) {
                return aClass;
            }
        }
        throw new NotFindSuitableObjectException("对象类型【{}】或者指定对象的方法【{}({} )】不存在上下文中...",
                target.getClass(), name, StrKit.listStitchingStr(clazz -> " " + clazz, parameterTypes));
    }

    public boolean containsBean(Class<?> requiredType) {
        // Any exception from getBean, including the one raised when no context is injected, is
        // swallowed and reported as false.
        try {
            getBean(requiredType);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public <T> T getBean(Class<T> requiredType) throws NotFindSuitableObjectException {
        assertObjectContext();
        try {
            return objectContext.getBean(requiredType);
        } catch (NotFindSuitableObjectException e) {
            // Rewraps the failure so the message names the requested type while keeping the
            // container's exception as the cause.
            throw new NotFindSuitableObjectException("未找到指定类型【{}】的对象可用", requiredType, e);
        }
    }

    private void assertObjectContext() {
        Assert.notNull(objectContext, "对象上下文为空无法获取指定对象类型,请检查是否注入...");
    }

    /**
     * 单例模式 安全线程
     */
    private enum ObjectContextEnum {
        /**
         * The enum constant is created once by class initialisation, which gives a single lazily
         * built holder without explicit locking.
         */
        INSTANCE;

        private final ObjectContextHolder objectContextHolder;

        ObjectContextEnum() {
            objectContextHolder = new ObjectContextHolder();
        }

        public ObjectContextHolder getObjectContextHolder() {
            return objectContextHolder;
        }
    }

    public interface ObjectContext {

        <T> T getBean(Class<T> requiredType) throws NotFindSuitableObjectException;
    }
}
