/*
 * Wraps an intercepted method in transaction handling. beforeTransactionHandler prepares this
 * thread and elects a handler for the current transaction context. The before, result, exception
 * and after steps then forward to that handler, in that call order. transactionContext decides the
 * role: the caller starts the transaction, continues a remote one, or runs nested inside one
 * already on this thread.
 */
package net.dralania.mule.tccTransaction.service.impl;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import net.dralania.ObjectKit.LogKit;
import net.dralania.ObjectKit.StrKit;
import net.dralania.mule.tccTransaction.constant.MuleConstant;
import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;
import net.dralania.mule.tccTransaction.kit.OrderExecuteLockThreadLocalKit;
import net.dralania.mule.tccTransaction.kit.ServletRequestLocalKit;
import net.dralania.mule.tccTransaction.kit.TransactionContextLocalKit;
import net.dralania.mule.tccTransaction.kit.TransactionKit;
import net.dralania.mule.tccTransaction.model.TransactionContext;
import net.dralania.mule.tccTransaction.service.TransactionHandlerService;
import net.dralania.mule.tccTransaction.service.TransactionMethodProxyService;
import net.dralania.mule.tccTransaction.service.factory.TransactionComponentFactoryService;
import net.dralania.mule.tccTransaction.service.factory.TransactionFactoryManageEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTransactionMethodProxyServiceImpl implements TransactionMethodProxyService {

    // 日志
    private static final Logger log = LoggerFactory.getLogger(DefaultTransactionMethodProxyServiceImpl.class);

    // 事务工厂处理业务层；获取合适的事务处理器
    private final TransactionComponentFactoryService transactionFactoryHandlerService = TransactionFactoryManageEnum.INSTANCE.getTransactionFactoryManage();

    /**
     * Order matters here. The lock marker is set first, and the context is stored on the thread
     * before election, so the elected handler's later lock() and startTransaction calls find both.
     * Election throws when no handler supports the context.
     */
    @Override
    public TransactionHandlerService beforeTransactionHandler() throws NotFindSuitableObjectException {
        // 交给 OrderExecuteLockThreadLocalKit 标记此线程
        OrderExecuteLockThreadLocalKit.set();

        // 获取 事务上下文
        TransactionContext transactionContext = transactionContext();
        // 放入 TransactionContextLocalKit ThreadLocal中
        TransactionContextLocalKit.set(transactionContext);

        // 获取 事务上下文对应的处理器
        TransactionHandlerService handler = transactionFactoryHandlerService.electionTransactionHandler(transactionContext);
        LogKit.debug(log, "事务上下文:{} - 选举事务处理器:{}", transactionContext, handler.getClass());

        return handler;
    }

    @Override
    public boolean before(TransactionHandlerService handlerService, Class<?> beanClass, Method method, Object[] args) {
        // The boolean comes straight from the handler; its meaning is set by the handler's
        // beforeHandler.
        return handlerService.beforeHandler(beanClass, method, args);
    }

    @Override
    public Object result(TransactionHandlerService handlerService, Object result) {
        return handlerService.resultHandler(result);
    }

    @Override
    public Object exception(TransactionHandlerService handlerService, Throwable throwable) throws Throwable {
        // With AbstractTransactionHandlerService this never returns normally, because that handler
        // always rethrows.
        return handlerService.exceptionHandler(throwable);
    }

    @Override
    public void after(TransactionHandlerService handlerService) {
        handlerService.afterHandler();
    }

    /**
     * 获取 事务上下文
     * 线程中已有上下文时将其角色转为本地角色；否则从请求头解析，或新建 TRYING 事务上下文
     *
     * @return 事务上下文
     **/
    public TransactionContext transactionContext() {
        // A context already on this thread means a nested call. START becomes START_LOCAL, RPC
        // becomes RPC_LOCAL, and any other role is kept. The existing object is changed in place.
        TransactionContext transactionContext = TransactionContextLocalKit.get();
        if (null != transactionContext) {
            if (transactionContext.getRole() == MuleRoleEnum.START.getCode()) {
                transactionContext.setRole(MuleRoleEnum.START_LOCAL.getCode());
            } else if (transactionContext.getRole() == MuleRoleEnum.RPC.getCode()) {
                transactionContext.setRole(MuleRoleEnum.RPC_LOCAL.getCode());
            }
        } else {
            // 请求头中带有事务上下文则为RPC调用，否则作为事务发起者
            HttpServletRequest servletRequest = ServletRequestLocalKit.get();
            // With no request bound to the thread, context stays null and a new transaction is
            // started.
            String context = servletRequest == null ? null : servletRequest.getHeader(MuleConstant.TRANSACTION_CONTEXT);
            if (StrKit.notBlank(context)) {
                // The header is URL-decoded as UTF-8, then parsed from JSON. Its role is
                // overwritten with RPC whatever the header carried.
                transactionContext = JSON.parseObject(URLDecoder.decode(context, StandardCharsets.UTF_8), TransactionContext.class);
                transactionContext.setRole(MuleRoleEnum.RPC.getCode());
            } else {
                // A new context in TRYING state, with this caller as START.
                transactionContext = TransactionKit.buildMuleTransactionContext(MuleActionEnum.TRYING, MuleRoleEnum.START);
            }
        }
        // Nothing is stored here; beforeTransactionHandler stores the result on the thread.
        return transactionContext;
    }

}
