/*
 * Rewraps JDK dynamic proxy beans that expose a @MuleTcc-annotated method so that calls go through
 * MuleTccProxyInvocationHandler with the shared TransactionMethodProxyService. The original
 * proxy's InvocationHandler and the bean itself are both passed to the new proxy. Beans that are
 * not JDK proxies, or that have no such method, are returned unchanged.
 */
package net.dralania.mule.tccSpringcloud;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import net.dralania.mule.tccTransaction.MuleTccProxyInvocationHandler;
import net.dralania.mule.tccTransaction.annotation.MuleTcc;
import net.dralania.mule.tccTransaction.service.TransactionMethodProxyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 
 * @apiNote : MuleTcc-Spring-Cloud bean判断是否需要Tcc增强的处理器
 */
public class MuleTccBeanPostProcessor implements BeanPostProcessor {
	private final static Logger log = LoggerFactory.getLogger(MuleTccBeanPostProcessor.class);

	//方法代理服务
	private final TransactionMethodProxyService methodProxyService;
	
	public MuleTccBeanPostProcessor(TransactionMethodProxyService methodProxyService) {
		this.methodProxyService = methodProxyService;
	}

	@Override
	public Object postProcessAfterInitialization(@NonNull Object bean, String beanName) throws BeansException {

		// Only JDK proxies are handled. A plain class or a subclass-based proxy is returned as is,
		// since Proxy.getInvocationHandler throws IllegalArgumentException for non-proxy objects.
		Class<?> beanClazz = bean.getClass();
		//判断bean是否为JDK动态代理
		if (!Proxy.isProxyClass(beanClazz)) {
			return bean;
		}
		
		//获取bean的代理方法处理器InvocationHandler
		InvocationHandler invocationHandler = Proxy.getInvocationHandler(bean);
		// The walk covers the proxy class and its superclasses. AnnotationUtils.findAnnotation
		// also searches the interfaces a method comes from, which is where the annotation sits for
		// a proxy.
		Method[] currentMethods = ReflectionUtils.getAllDeclaredMethods(beanClazz);
		for (Method method : currentMethods) {
			//查找是否存在@MuleTcc注释
			MuleTcc muleTcc = AnnotationUtils.findAnnotation(method, MuleTcc.class);
			if (null == muleTcc) {
				continue;
			}
			//重新处理bean的代理方法处理器InvocationHandler
			// This returns on the first annotated method, so a bean is wrapped once however
			// many methods carry @MuleTcc. The wrapper implements the proxied interface that
			// holds that method, whatever the bean's name.
			Class<?> proxiedInterface = Arrays.stream(beanClazz.getInterfaces()).filter(type -> ClassUtils.hasMethod(type, method)).findFirst().get();
			return MuleTccProxyInvocationHandler.generateProxyObject(methodProxyService, invocationHandler, bean, proxiedInterface);
		}
		
		return bean;
	}
}
