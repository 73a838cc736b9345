/*
 * Registers the beans that wire the TCC framework into a Spring Cloud application: the startup
 * runner, the servlet filter that confirms or cancels by status code, the aspect, the coordinator
 * and boot services, the method proxy service used by the bean post-processor, the Feign
 * interceptor and the context bridge. Spring resolves their links through method parameters, so
 * the coordinator service reaches the boot service and the proxy service reaches the
 * post-processor.
 */
package net.dralania.mule.tccSpringcloud;

import feign.RequestInterceptor;

import net.dralania.ObjectKit.LogKit;
import net.dralania.mule.tccTransaction.service.MuleTccBootService;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorService;
import net.dralania.mule.tccTransaction.service.TransactionMethodProxyService;
import net.dralania.mule.tccTransaction.service.coordinator.DefaultTransactionCoordinatorServiceImpl;
import net.dralania.mule.tccTransaction.service.impl.DefaultMuleTccBootServiceImpl;
import net.dralania.mule.tccTransaction.service.impl.DefaultTransactionMethodProxyServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 
 * @apiNote 自动装配类
 */
@Configuration
@EnableConfigurationProperties(MuleTccConfigProperties.class)
public class MuleTccSpringCloudConfiguration {
	private final static Logger log = LoggerFactory.getLogger(MuleTccSpringCloudConfiguration.class);
	
	public MuleTccSpringCloudConfiguration(){
		LogKit.debug(log, "Mule Tcc Spring Cloud 自动配置...");
	}

	/**
	 * MuleTCC-Spring-Cloud启动项管理类
	 */
	@Bean
	public MuleTccSpringCloudBootApplication muleTccSpringCloudBootApplication(){
		// The runner receives its boot service and properties through field injection, so it is
		// built here with no arguments.
		return new MuleTccSpringCloudBootApplication();
	}
	
	/**
	 * MuleTCC-Spring-Cloud http请求过滤器
	 */
	@Bean
	public MuleTccHttpServletRequestHandlerFilter muleTccHttpServletRequestHandlerFilter(MuleTccConfigProperties muleTccConfigProperties){
		// The success codes are taken from the bound properties at the moment the filter is
		// created.
		return new MuleTccHttpServletRequestHandlerFilter(muleTccConfigProperties);
	}
	

	/**
	 * 事务切面处理器
	 */
	@Bean
	public MuleTccTransactionAspectJ muleTccTransactionAspectJ() {
		return new MuleTccTransactionAspectJ();
	}

	/**
	 * 事务协调处理服务
	 */
	@Bean
	public TransactionCoordinatorService muleTccTransactionCoordinatorService() {
		return new DefaultTransactionCoordinatorServiceImpl();
	}

	/**
	 * 框架启动处理服务
	 * @param transactionCoordinatorService 事务协调处理器
	 */
	@Bean
	public MuleTccBootService muleTccBootService(final TransactionCoordinatorService transactionCoordinatorService) {
		return new DefaultMuleTccBootServiceImpl(transactionCoordinatorService);
	}

	/**
	 * 方法代理增强服务
	 */
	@Bean
	public TransactionMethodProxyService muleTccTransactionMethodProxyService() {
		return new DefaultTransactionMethodProxyServiceImpl();
	}

	/**
	 * bean注解增强器（为带@MuleTcc注解方法的JDK动态代理bean生成增强代理）
	 * @param transactionMethodProxyService 方法代理增强服务
	 */
	@Bean
	public BeanPostProcessor muleTccBeanPostProcessor(TransactionMethodProxyService transactionMethodProxyService) {
		// Only beans created after this post-processor is registered pass through it and can be
		// rewrapped.
		return new MuleTccBeanPostProcessor(transactionMethodProxyService);
	}

	/**
	 * Feign-http请求发送拦截器，用于传递TCC事务上下文到指定的远程接口地址
	 */
	@Bean
	public RequestInterceptor muleTccFeignRequestInterceptor() {
		return new MuleTccFeignRequestInterceptor();
	}

	/**
	 * bean桥接器
	 */
	@Bean
	public ApplicationContextHolder muleApplicationContextHolder(){
		// Spring calls setApplicationContext on this bean while creating it, which installs the
		// bridge used through ObjectContextHolder.
		return new ApplicationContextHolder();
	}
}
