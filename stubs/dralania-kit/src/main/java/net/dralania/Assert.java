/*
 * Throws IllegalArgumentException carrying the given message when the object is null.
 */
package net.dralania;

/*
 * 描述： 断言工具 —— 厂商工具库 net.dralania 的替身（stand-in），仅含本项目调用的成员
 */

public class Assert {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
