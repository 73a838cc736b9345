/*
 * Stock participant whose reduce is the try step. confirmStock and cancelStock keep the same
 * (String, int, boolean) parameter list as reduce, and the test's recovery records call them with
 * exactly those types.
 */
package net.dralania.mule.example;

import net.dralania.mule.tccTransaction.annotation.MuleTcc;

import org.springframework.stereotype.Service;

/**
 * 库存：try 冻结库存，confirm 扣减，cancel 解冻
 */
@Service
public class StockService {

	/**
	 * Unlike OrderService, no exceptionNotRollBack setting is given here, and the test expects a
	 * failing stock try to leave cancelStock uncalled.
	 */
	@MuleTcc(confirmMethod = "confirmStock", cancelMethod = "cancelStock")
	public boolean reduce(String sku, int amount, boolean fail) {
		System.out.println("stock try: freeze sku=" + sku + " amount=" + amount);
		if (fail) {
			throw new IllegalStateException("stock try failed for sku=" + sku);
		}
		return true;
	}

	public void confirmStock(String sku, int amount, boolean fail) {
		System.out.println("stock confirm: reduce sku=" + sku + " amount=" + amount);
	}

	public void cancelStock(String sku, int amount, boolean fail) {
		System.out.println("stock cancel: unfreeze sku=" + sku + " amount=" + amount);
	}
}
