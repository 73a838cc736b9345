package net.dralania.disruptorKit;

/*
 * 描述： 事件处理结束后可清理的元素 —— 厂商工具库 net.dralania 的替身（stand-in）
 */

public interface EventEndClear {

    void clear();
}
