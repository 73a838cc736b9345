/*
 * Around-advice that sends every call of a Spring-managed method annotated with @MuleTcc through
 * MuleTccProxyInvocationHandler.proceed, with the join point standing in as the method body.
 * Targets that are JDK proxies are let through unchanged, and for all other targets
 * ObjectContextHolder resolves the bean class from the target and method.
 */
package net.dralania.mule.tccSpringcloud;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.dralania.mule.tccTransaction.MuleTccProxyInvocationHandler;
import net.dralania.mule.tccTransaction.kit.ObjectContextHolder;
import net.dralania.mule.tccTransaction.service.TransactionMethodProxyService;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * @apiNote 事务切面：带@MuleTcc注解的普通bean方法走事务流程
 */
@Aspect
public class MuleTccTransactionAspectJ {

	@Autowired
	private TransactionMethodProxyService methodProxyService;

	@Around("@annotation(net.dralania.mule.tccTransaction.annotation.MuleTcc)")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		Object target = joinPoint.getTarget();
		// JDK动态代理（Feign客户端）已由 MuleTccBeanPostProcessor 增强，不重复处理
		if (Proxy.isProxyClass(target.getClass())) {
			return joinPoint.proceed();
		}
		Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
		Class<?> beanClass = ObjectContextHolder.getInstance().chooseFirstExists(target, method);
		// joinPoint::proceed is the body, so the real method runs only when before returns true
		// inside proceed, and it receives the join point's own arguments.
		return MuleTccProxyInvocationHandler.proceed(methodProxyService, beanClass, method, joinPoint.getArgs(), joinPoint::proceed);
	}
}
