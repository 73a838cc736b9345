/*
 * Settles the TCC transaction started while handling a request, based on how that request ends.
 * The request is stored in a thread-local and the chain runs. A response status found in the
 * configured success list then triggers confirm, while any other status, or an exception, triggers
 * cancel. All thread-local state is cleared afterwards so a pooled thread carries nothing into its
 * next request.
 */
package net.dralania.mule.tccSpringcloud;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dralania.ObjectKit.ThreadLocalKit;
import net.dralania.mule.tccTransaction.kit.ServletRequestLocalKit;
import net.dralania.mule.tccTransaction.kit.StarterTransactionExecutorEventLocalKit;
import net.dralania.mule.tccTransaction.kit.StarterTransactionHandlerKit;

/**
 * 
 * @apiNote HTTP请求业务逻辑处理提交过滤器，按响应状态码确认或取消事务
 */
@WebFilter(
		filterName = "muleTccRequestFilter",
		urlPatterns = {
			"/*"    //过滤全部接口
		}
)
public class MuleTccHttpServletRequestHandlerFilter implements Filter {
	//接口调用返回的成功响应码集合
	private final List<Integer> successCode;

	@Override
	public void init(FilterConfig filterConfig) {
	}

	public MuleTccHttpServletRequestHandlerFilter(MuleTccConfigProperties muleTccConfigProperties) {
		this.successCode = muleTccConfigProperties.getSuccessCode();
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		ServletRequestLocalKit.set((HttpServletRequest) servletRequest);

		try {

			filterChain.doFilter(servletRequest, servletResponse);

			//获取响应状态码编号
			int statusCode = ((HttpServletResponse) servletResponse).getStatus();

			// Example: with the default [200], a 201 or 302 response leads to cancel. contains
			// compares the boxed status by Integer equality.
			if (this.successCode.contains(statusCode)) {
				StarterTransactionHandlerKit.exeConfirm(StarterTransactionExecutorEventLocalKit.get());
			} else {
				StarterTransactionHandlerKit.exeCancel(StarterTransactionExecutorEventLocalKit.get());
			}

		} catch (Exception e) {

			StarterTransactionHandlerKit.exeCancel(StarterTransactionExecutorEventLocalKit.get());
			// Cancel runs before the exception propagates, and the finally block still clears the
			// thread-locals afterwards.
			throw e;

		} finally {
			ThreadLocalKit.clearAll();
		}
	}

	@Override
	public void destroy() {
	}
}
