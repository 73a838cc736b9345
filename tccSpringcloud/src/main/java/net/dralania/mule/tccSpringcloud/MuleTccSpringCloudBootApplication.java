/*
 * Starts the TCC framework after the Spring application has started by passing the injected boot
 * service and configuration properties to a new MuleTccTransactionBootApplication.
 */
package net.dralania.mule.tccSpringcloud;

import net.dralania.mule.tccTransaction.MuleTccTransactionBootApplication;
import net.dralania.mule.tccTransaction.service.MuleTccBootService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

/**
 * 
 * @apiNote :MuleTcc启动任务处理器
 */
public class MuleTccSpringCloudBootApplication implements ApplicationRunner {
	@Autowired
	private MuleTccBootService muleTccBootService;
	@Autowired
	private MuleTccConfigProperties muleTccConfigProperties;

	@Override
	public void run(ApplicationArguments args) {
		// Both fields are field-injected, so they are set before Spring calls run.
		new MuleTccTransactionBootApplication(muleTccBootService, muleTccConfigProperties).start();
	}
}
