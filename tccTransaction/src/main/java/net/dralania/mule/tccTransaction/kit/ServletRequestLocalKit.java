/*
 * Stores the current servlet request per thread under the SERVLET_REQUEST key in the shared
 * ConcurrentThreadLocalKit. Code on that thread can then check for it, read it and drop it.
 */
package net.dralania.mule.tccTransaction.kit;

import javax.servlet.http.HttpServletRequest;

import net.dralania.ObjectKit.ConcurrentThreadLocalKit;
import net.dralania.mule.tccTransaction.enums.ThreadLocalEnum;
import net.dralania.mule.tccTransaction.exception.MuleTccException;

/**
 * @类名称: ServletRequest用于存放部分会话期间的数据
 **/
public class ServletRequestLocalKit {

    private static final ConcurrentThreadLocalKit threadLocal = ConcurrentThreadLocalKit.getInstance();


    private static final String key = ThreadLocalEnum.SERVLET_REQUEST.getDescription();

    private ServletRequestLocalKit() {
        if (threadLocal.containsKey(key)) {
            throw new MuleTccException("当前线程副本中已经存在指定名称【{}】的数据副本", key);
        }
    }

    /**
     * True when nothing is stored for this thread, meaning the work is not running under a request
     * placed here by set.
     */
    public static boolean notRequest() {
        return get() == null;
    }

    /**
     * 本地线程放置HttpServletRequest对象
     *
     * @param httpServletRequest HttpServletRequest servlet请求
     */
    public static void set(HttpServletRequest httpServletRequest) {
        // Overwrites any request already stored. The value stays until clear, so on a reused
        // thread an uncleared request is seen by later work.
        threadLocal.set(key, httpServletRequest);
    }

    /**
     * 获取请求
     *
     * @return {@link HttpServletRequest}
     */
    public static HttpServletRequest get() {
        return (HttpServletRequest) threadLocal.get(key);
    }

    /**
     * 清除
     */
    public static void clear() {
        threadLocal.clear(key);
    }
}
