package net.dralania.mule.tccTransaction.service;

/**
 * 可以由 MuleTccShutdownManage 关闭的组件
 */
public interface MuleTccShutdownService extends ComponentService {

    void shutdown();

    /**
     * @return 关闭顺序，小者先关闭；负数在所有排序组件之后关闭
     */
    int order();
}
