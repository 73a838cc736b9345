/*
 * Bridges Spring's bean lookup into the static ObjectContextHolder. Once Spring hands this bean
 * its context, every by-type getBean on the object context delegates to that context.
 */
package net.dralania.mule.tccSpringcloud;

import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;
import net.dralania.mule.tccTransaction.kit.ObjectContextHolder;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * @apiNote 桥接Spring的ApplicationContext和自定义的ObjectContext
 */
public class ApplicationContextHolder implements ApplicationContextAware {
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ObjectContextHolder.getInstance().setObjectContext(new ObjectContextHolder.ObjectContext() {
			@Override
			public <T> T getBean(Class<T> requiredType) throws NotFindSuitableObjectException {
				try {
					return applicationContext.getBean(requiredType);
				} catch (BeansException e) {
					// Callers of the object context see only NotFindSuitableObjectException, not
					// Spring's exception types. The Spring exception is handed to the new
					// exception's constructor.
					throw new NotFindSuitableObjectException(e);
				}
			}
		});
	}
}
