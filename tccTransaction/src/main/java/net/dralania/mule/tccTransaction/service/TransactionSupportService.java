/*
 * Single test of whether a component can handle the given object.
 */
package net.dralania.mule.tccTransaction.service;

/**
 * 判断组件是否支持指定对象
 */
public interface TransactionSupportService<T> {

    boolean support(T t);
}
