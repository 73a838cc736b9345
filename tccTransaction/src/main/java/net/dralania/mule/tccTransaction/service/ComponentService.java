/*
 * Supplies a display name for a component, which defaults to its simple class name.
 */
package net.dralania.mule.tccTransaction.service;

/**
 * 组件服务
 */
public interface ComponentService {

    /**
     * @return 组件名称
     */
    default String componentName() {
        return getClass().getSimpleName();
    }
}
