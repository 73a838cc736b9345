/*
 * Defines the component groups that the transaction factory keeps, and sorts a component type into
 * one of them. Each constant pairs a description, the interface its members implement and a
 * workshop collection that holds the components. getComponentSetByClazz checks the constants
 * against a type and returns the matching group, or throws when none fits.
 */
package net.dralania.mule.tccTransaction.service.factory;

import java.util.ArrayList;
import java.util.Collection;

import net.dralania.ObjectKit.ClassKit;
import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;
import net.dralania.mule.tccTransaction.service.TransactionExecutorEventService;
import net.dralania.mule.tccTransaction.service.TransactionHandlerService;
import net.dralania.mule.tccTransaction.service.TransactionSelfHealingProgramService;

/**
 * 组件工厂集合枚举
 */
enum FactoryComponentEnum {

    // 事务执行者组件工厂集合；根据事务处理器选举事务执行者
    TRANSACTION_EXECUTOR("事务执行者", TransactionExecutorEventService.class, new ArrayList<>()),

    // 事务处理器组件工厂集合；根据事务上下文选举事务处理器
    TRANSACTION_HANDLER("事务处理器", TransactionHandlerService.class, new ArrayList<>()),

    // 事务自我修改程序之工厂集合
    SELF_HEALING_PROGRAM("自我修改程序", TransactionSelfHealingProgramService.class, new ArrayList<>()),

    ;

    // 组件工厂描述名
    private final String description;

    // 组件工厂将要实现的接口
    private final Class<?> clazz;

    // 具体的组件工厂集合；根据上下文找到对应的组件
    public Collection<?> workshop;

    <T extends TransactionFactoryService> FactoryComponentEnum(String description, Class<T> clazz, Collection<T> workshop) {
        // The constructor's type parameter ties the interface and the workshop to the same
        // TransactionFactoryService subtype. Both are then stored without their type, so later
        // readers must cast the workshop's elements.
        this.description = description;
        this.clazz = clazz;
        this.workshop = workshop;
    }

    /**
     * 根据此枚举将要实现的接口来判断 targetType 将要属于哪个组集合中
     *
     * @param targetType 目标类型 【 若是事务工厂集合，则可以是 事务方法执行之执行者、事务处理器、自我修改程序等...】
     * @return 【比如 TRANSACTION_EXECUTOR】
     **/
    public static FactoryComponentEnum getComponentSetByClazz(Class<?> targetType) throws NotFindSuitableObjectException {
        // Constants are tried in declaration order and the first match wins. A type that satisfies
        // two constants' interfaces lands in whichever is declared first, so reordering constants
        // can move components between groups.
        for (FactoryComponentEnum value : FactoryComponentEnum.values()) {
            Class<?> clazz = value.getClazz();
            if (ClassKit.isAssignable(clazz, targetType)) {
                return value;
            }
        }
        // Reached only when no constant's ClassKit.isAssignable check holds. The rejected type is
        // passed as the message argument.
        throw new NotFindSuitableObjectException("目标组件【{}】 未能匹配到对应的组件集...", targetType);
    }

    public String getDescription() {
        return description;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    /**
     * Hands back the field itself, so whatever a caller adds to the result lands in the one shared
     * collection for this constant.
     */
    public Collection<?> getWorkshop() {
        return workshop;
    }
}
