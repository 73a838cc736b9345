/*
 * Entry point that runs the Spring Boot context with Feign client scanning switched on, which is
 * what lets StockClient be injected into OrderService.
 */
package net.dralania.mule.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * 示例服务：同一个程序以不同配置启动为 order 与 stock 两个服务
 */
@SpringBootApplication
@EnableFeignClients
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
