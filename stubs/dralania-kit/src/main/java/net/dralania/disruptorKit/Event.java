/*
 * Holds one reusable element, and clear calls that element's own clear.
 */
package net.dralania.disruptorKit;

/*
 * 描述： disruptor 环形队列中的事件槽，持有一个可复用的元素 —— 厂商工具库 net.dralania 的替身（stand-in）
 */

public class Event<T extends EventEndClear> {

    private final T element;

    public Event(T element) {
        this.element = element;
    }

    public T getElement() {
        return element;
    }

    /**
     * 清理元素，槽位复用时不再持有上一个事件的数据
     */
    public void clear() {
        element.clear();
    }
}
