package net.dralania.mule.tccSpringcloud;

import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import net.dralania.ObjectKit.LogKit;
import net.dralania.mule.tccTransaction.constant.MuleConstant;
import net.dralania.mule.tccTransaction.kit.TransactionContextLocalKit;
import net.dralania.mule.tccTransaction.model.TransactionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @apiNote Feign-http请求发送拦截器，用于传递TCC事务上下文到指定的远程接口地址
 */
public class MuleTccFeignRequestInterceptor implements RequestInterceptor {
	private final static Logger log = LoggerFactory.getLogger(MuleTccFeignRequestInterceptor.class);

	@Override
	public void apply(RequestTemplate requestTemplate) {
		// The context comes from the calling thread, so it is only sent when the Feign call runs
		// on the thread holding the transaction.
		TransactionContext transactionContext = TransactionContextLocalKit.get();
		if (null != transactionContext) {
			LogKit.debug(log, "feign请求拦截器，请求服务地址:{}, 事务上下文:{}", () -> new Object[]{requestTemplate.url(), transactionContext});
			// The context travels as a URL-encoded JSON header, since Feign reads braces in a header
			// value as a template expression. Requests made outside a transaction carry no header.
			requestTemplate.header(MuleConstant.TRANSACTION_CONTEXT, URLEncoder.encode(JSON.toJSONString(transactionContext), StandardCharsets.UTF_8));
		}
	}
}
