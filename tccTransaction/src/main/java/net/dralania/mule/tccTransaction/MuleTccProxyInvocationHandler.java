/*
 * Holds the transaction flow for annotated calls, used by this JDK proxy wrapper and by the
 * AspectJ advice alike. generateProxyObject wraps an existing proxy's handler in a new proxy that
 * implements only beanClass. invoke sends unannotated methods to the wrapped handler and annotated
 * ones through proceed. proceed takes a handler from the proxy service and then calls before, the
 * body, result or exception, and after, always with that same handler.
 */
package net.dralania.mule.tccTransaction;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.dralania.mule.tccTransaction.annotation.MuleTcc;
import net.dralania.mule.tccTransaction.service.TransactionHandlerService;
import net.dralania.mule.tccTransaction.service.TransactionMethodProxyService;

/*
 * 描述： 为JDK动态代理对象（如Feign客户端）生成事务增强代理：带@MuleTcc的方法走事务流程，其余交给原处理器
 */

public class MuleTccProxyInvocationHandler implements InvocationHandler {

    private final TransactionMethodProxyService methodProxyService;
    private final InvocationHandler invocationHandler;
    /**
     * The original proxy, passed as the proxy argument to the wrapped handler so that it sees its
     * own proxy rather than the wrapper.
     */
    private final Object bean;
    private final Class<?> beanClass;

    private MuleTccProxyInvocationHandler(TransactionMethodProxyService methodProxyService, InvocationHandler invocationHandler,
                                          Object bean, Class<?> beanClass) {
        this.methodProxyService = methodProxyService;
        this.invocationHandler = invocationHandler;
        this.bean = bean;
        this.beanClass = beanClass;
    }

    public static Object generateProxyObject(TransactionMethodProxyService methodProxyService, InvocationHandler invocationHandler,
                                             Object bean, Class<?> beanClass) {
        // Uses beanClass's class loader and implements only beanClass, so the result can be cast
        // to that interface and to no other interface the original proxy may have had.
        return Proxy.newProxyInstance(beanClass.getClassLoader(), new Class<?>[]{beanClass},
                new MuleTccProxyInvocationHandler(methodProxyService, invocationHandler, bean, beanClass));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getAnnotation(MuleTcc.class) == null) {
            return invocationHandler.invoke(bean, method, args);
        }
        // The body is a lambda, so the wrapped handler is called only if before allows it.
        return proceed(methodProxyService, beanClass, method, args, () -> invocationHandler.invoke(bean, method, args));
    }

    /**
     * 事务方法流程：选举处理器；before为true时执行方法本体，否则返回返回类型的默认值；结果或例外处理；最后总是执行after
     */
    public static Object proceed(TransactionMethodProxyService methodProxyService, Class<?> beanClass, Method method,
                                 Object[] args, MethodBody body) throws Throwable {
        // Taken before the try block so that before, result or exception, and after all receive
        // the same handler; an exception thrown here escapes without after being called.
        TransactionHandlerService handler = methodProxyService.beforeTransactionHandler();
        try {
            // When before returns false, the body is skipped and a placeholder is returned
            // instead, e.g. 0 for an int method, false for boolean, and null for String or void. A
            // JDK proxy returning null for a primitive return type would throw.
            Object result = methodProxyService.before(handler, beanClass, method, args) ? body.invoke() : defaultValue(method.getReturnType());
            return methodProxyService.result(handler, result);
        } catch (Throwable e) {
            // Anything thrown by before, the body or result goes to exception, and its return
            // value becomes the call's result.
            return methodProxyService.exception(handler, e);
        } finally {
            // Runs even when exception itself throws.
            methodProxyService.after(handler);
        }
    }

    /**
     * 返回类型的默认值：基本类型为其零值，其他（含void）为null
     */
    private static Object defaultValue(Class<?> returnType) {
        // Creates a one-element array of the primitive type and reads its slot, which Java fills
        // with that type's zero; void is excluded because no void array can exist.
        return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
    }

    /**
     * 方法本体
     */
    @FunctionalInterface
    public interface MethodBody {
        /**
         * Declared to throw Throwable so that both joinPoint.proceed and InvocationHandler.invoke
         * fit as method reference or lambda.
         */
        Object invoke() throws Throwable;
    }
}
