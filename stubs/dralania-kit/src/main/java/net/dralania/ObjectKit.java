/*
 * Static helper groups. StrKit fills "{}" placeholders through slf4j's MessageFormatter. LogKit
 * passes calls straight to the Logger; its Supplier overloads build the arguments only when that
 * level is enabled. The emptiness checks treat null as empty. MethodKit searches public methods
 * only. invokeExactMethodNotException matches a method by name and by the runtime types of the
 * arguments: a null argument fits any non-primitive parameter, and primitive parameters are
 * checked through their wrapper classes. On failure it logs the cause and returns null.
 * ConcurrentThreadLocalKit keeps a per-thread map keyed by name. ThreadLocalKit.clearAll drops
 * that whole map for the current thread, and the next access starts with a fresh empty one.
 */
package net.dralania;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/*
 * 描述： 对象工具集 —— 厂商工具库 net.dralania 的替身（stand-in），仅含本项目调用的成员
 */

public class ObjectKit {

    /**
     * 字符串工具
     */
    public static class StrKit {

        /**
         * 按顺序以参数替换模板中的 {}
         */
        public static String format(String template, Object... args) {
            return MessageFormatter.arrayFormat(template, args).getMessage();
        }

        public static boolean notBlank(String str) {
            return str != null && !str.trim().isEmpty();
        }

        /**
         * 逐个转换数组元素并以 "," 拼接
         */
        public static <T> String listStitchingStr(Function<T, String> function, T[] array) {
            return Arrays.stream(array).map(function).collect(Collectors.joining(","));
        }
    }

    /**
     * 日志工具，参数规则同slf4j（末尾的Throwable作为异常原因输出）
     */
    public static class LogKit {

        public static void debug(Logger log, String message, Object... args) {
            log.debug(message, args);
        }

        public static void info(Logger log, String message, Object... args) {
            log.info(message, args);
        }

        public static void warn(Logger log, String message, Object... args) {
            log.warn(message, args);
        }

        public static void error(Logger log, String message, Object... args) {
            log.error(message, args);
        }

        /**
         * 仅当日志级别开启时才构建参数
         */
        public static void debug(Logger log, String message, Supplier<Object[]> args) {
            if (log.isDebugEnabled()) {
                log.debug(message, args.get());
            }
        }

        public static void warn(Logger log, String message, Supplier<Object[]> args) {
            if (log.isWarnEnabled()) {
                log.warn(message, args.get());
            }
        }

        public static void error(Logger log, String message, Supplier<Object[]> args) {
            if (log.isErrorEnabled()) {
                log.error(message, args.get());
            }
        }
    }

    /**
     * 集合工具
     */
    public static class CollectionKit {

        public static boolean isEmpty(Collection<?> collection) {
            return collection == null || collection.isEmpty();
        }

        public static boolean isEmpty(Object[] array) {
            return array == null || array.length == 0;
        }

        public static List<Object> wrap(Object... objects) {
            return objects == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(objects));
        }
    }

    /**
     * 类工具
     */
    public static class ClassKit {

        /**
         * @return type 是否可以赋值给 superType
         */
        public static boolean isAssignable(Class<?> superType, Class<?> type) {
            return superType.isAssignableFrom(type);
        }
    }

    /**
     * 方法反射工具（只查找public方法，包括继承的）
     */
    public static class MethodKit {

        private static final Logger log = LoggerFactory.getLogger(MethodKit.class);

        public static boolean existSpecifiedMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
            try {
                clazz.getMethod(methodName, parameterTypes);
                return true;
            } catch (NoSuchMethodException e) {
                return false;
            }
        }

        public static Object invokeExactMethod(Object object, String methodName, Object[] args, Class<?>[] parameterTypes)
                throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            return object.getClass().getMethod(methodName, parameterTypes).invoke(object, args);
        }

        /**
         * 按方法名与实际参数查找方法并调用（null参数匹配任意引用类型）；失败时只记录日志
         */
        public static Object invokeExactMethodNotException(Object object, String methodName, Object[] args) {
            Object[] arguments = args == null ? new Object[0] : args;
            try {
                for (Method method : object.getClass().getMethods()) {
                    if (method.getName().equals(methodName) && fit(method.getParameterTypes(), arguments)) {
                        return method.invoke(object, arguments);
                    }
                }
                throw new NoSuchMethodException(object.getClass().getName() + "." + methodName);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                LogKit.error(log, "调用对象【{}】的方法【{}】时发生例外", object.getClass(), methodName, cause);
                return null;
            }
        }

        private static boolean fit(Class<?>[] parameterTypes, Object[] args) {
            if (parameterTypes.length != args.length) {
                return false;
            }
            for (int i = 0; i < args.length; i++) {
                Class<?> type = parameterTypes[i];
                if (args[i] == null ? type.isPrimitive() : !wrap(type).isInstance(args[i])) {
                    return false;
                }
            }
            return true;
        }

        private static Class<?> wrap(Class<?> type) {
            return type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;
        }
    }

    /**
     * 按名称存放当前线程的数据副本
     */
    public static class ConcurrentThreadLocalKit {

        private static final ConcurrentThreadLocalKit INSTANCE = new ConcurrentThreadLocalKit();

        private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

        public static ConcurrentThreadLocalKit getInstance() {
            return INSTANCE;
        }

        public void set(String key, Object value) {
            VALUES.get().put(key, value);
        }

        public Object get(String key) {
            return VALUES.get().get(key);
        }

        public boolean containsKey(String key) {
            return VALUES.get().containsKey(key);
        }

        public void clear(String key) {
            VALUES.get().remove(key);
        }
    }

    /**
     * 当前线程副本工具
     */
    public static class ThreadLocalKit {

        /**
         * 清除当前线程的所有数据副本
         */
        public static void clearAll() {
            ConcurrentThreadLocalKit.VALUES.remove();
        }
    }
}
