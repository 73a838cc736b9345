package net.dralania.functional;

/*
 * 描述： 无参无返回的函数 —— 厂商工具库 net.dralania 的替身（stand-in）
 */

@FunctionalInterface
public interface Consumption {

    void accept();
}
