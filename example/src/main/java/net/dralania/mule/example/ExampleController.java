/*
 * Exposes two POST endpoints that hand their request parameters straight to OrderService and
 * StockService; the @MuleTcc annotations on those services, not this class, decide how each call
 * takes part in a transaction.
 */
package net.dralania.mule.example;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * fail=order 让订单的try失败，fail=stock 让库存的try失败；status 为订单请求的响应状态码
 */
@RestController
public class ExampleController {
	private final OrderService orderService;
	private final StockService stockService;

	public ExampleController(OrderService orderService, StockService stockService) {
		this.orderService = orderService;
		this.stockService = stockService;
	}

	@PostMapping("/order")
	public ResponseEntity<String> order(@RequestParam String sku, @RequestParam int amount,
			@RequestParam(defaultValue = "") String fail, @RequestParam(defaultValue = "200") int status) {
		// The status parameter changes only the HTTP status written back, and the order body has
		// already run by then. With mule-tcc.success-code=200,201 the integration test expects
		// status=400 to lead to cancel and status=201 to confirm.
		return ResponseEntity.status(status).body(orderService.order(sku, amount, fail));
	}

	@PostMapping("/stock")
	public boolean stock(@RequestParam String sku, @RequestParam int amount, @RequestParam boolean fail) {
		// When the stock try throws, the exception is not caught here, so the caller gets a server
		// error; the test sees 500 for fail=true.
		return stockService.reduce(sku, amount, fail);
	}
}
