/*
 * Order participant of the example. order is the try step, and the @MuleTcc annotation names
 * confirmOrder and cancelOrder as the follow-up steps, which take the same three parameters. When
 * example.call-stock is true, the try first calls the stock endpoint through StockClient, so a
 * later local failure still leaves a remote try to undo.
 */
package net.dralania.mule.example;

import net.dralania.mule.tccTransaction.annotation.MuleTcc;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 订单：try 预留订单（可调用库存服务），confirm 确认，cancel 取消
 */
@Service
public class OrderService {
	private final StockClient stockClient;
	/**
	 * Read from example.call-stock; when it is false the try stays local and StockClient is never
	 * called.
	 */
	private final boolean callStock;

	public OrderService(StockClient stockClient, @Value("${example.call-stock}") boolean callStock) {
		this.stockClient = stockClient;
		this.callStock = callStock;
	}

	// try失败时也回滚本参与者：它在失败前已经预留了订单
	@MuleTcc(confirmMethod = "confirmOrder", cancelMethod = "cancelOrder", exceptionNotRollBack = false)
	public String order(String sku, int amount, String fail) {
		System.out.println("order try: reserve sku=" + sku + " amount=" + amount);
		if (callStock) {
			// Runs before the local failure check, so with fail=order the remote try has already
			// happened when the exception is thrown; fail=stock becomes the remote fail flag.
			stockClient.reduce(sku, amount, "stock".equals(fail));
		}
		if ("order".equals(fail)) {
			throw new IllegalStateException("order try failed for sku=" + sku);
		}
		return "order reserved";
	}

	public void confirmOrder(String sku, int amount, String fail) {
		System.out.println("order confirm: confirm sku=" + sku + " amount=" + amount);
	}

	public void cancelOrder(String sku, int amount, String fail) {
		System.out.println("order cancel: release sku=" + sku + " amount=" + amount);
	}
}
