/*
 * Loads service implementations for each component set and then initializes them in two passes.
 * The first pass clears each set's shared collection and refills it through ServiceLoaderKit. The
 * second pass calls afterInitialization on every loaded component, so every set is already full
 * before any component starts initializing. getWorkshopComponentSetByClazz returns that same
 * shared collection for a given component class.
 */
package net.dralania.mule.tccTransaction.service.factory;

import java.util.Collection;

import net.dralania.ObjectKit.LogKit;
import net.dralania.mule.tccTransaction.kit.ServiceLoaderKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务组件工厂：按 {@link FactoryComponentEnum} 的顺序通过 META-INF/services 加载各组件集合，再逐个初始化
 */
public class TransactionFactoryComponent {
    private static final Logger log = LoggerFactory.getLogger(TransactionFactoryComponent.class);

    @SuppressWarnings("unchecked")
    public static void startFactory() throws Exception {
        for (FactoryComponentEnum component : FactoryComponentEnum.values()) {
            Collection<Object> workshop = (Collection<Object>) component.getWorkshop();
            // Clearing first means that calling startFactory again replaces the loaded components
            // instead of adding duplicates.
            workshop.clear();
            ServiceLoaderKit.loadAll(component.getClazz()).forEach(workshop::add);
            LogKit.debug(log, "组件集【{}】加载了{}个组件", component.getDescription(), workshop.size());
        }
        // 执行者先于处理器初始化：处理器在初始化时选举执行者
        for (FactoryComponentEnum component : FactoryComponentEnum.values()) {
            for (Object service : component.getWorkshop()) {
                ((TransactionFactoryService<?>) service).afterInitialization();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Collection<T> getWorkshopComponentSetByClazz(Class<T> clazz) {
        return (Collection<T>) FactoryComponentEnum.getComponentSetByClazz(clazz).getWorkshop();
    }
}
