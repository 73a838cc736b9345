/*
 * Declares the remote stock call for Feign; the @RequestParam names must match the sku, amount and
 * fail parameters of the controller's /stock endpoint for binding to work.
 */
package net.dralania.mule.example;

import net.dralania.mule.tccTransaction.annotation.MuleTcc;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 库存服务的Feign客户端；confirm / cancel 时以相同参数再次调用，事务动作随请求头传递
 */
@FeignClient(name = "stock", url = "${example.stock-url}")
public interface StockClient {

	/**
	 * The test's recorder receives this one endpoint once with TRYING and then again with
	 * CONFIRMING, CANCELING or DELETE, so a single endpoint has to serve every phase.
	 */
	@MuleTcc(currentMethod = true)
	@PostMapping("/stock")
	boolean reduce(@RequestParam("sku") String sku, @RequestParam("amount") int amount, @RequestParam("fail") boolean fail);
}
