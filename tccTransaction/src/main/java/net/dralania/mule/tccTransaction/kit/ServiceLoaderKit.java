/*
 * Wraps java.util.ServiceLoader to obtain provider implementations registered under
 * META-INF/services, using the current thread's context class loader.
 */
package net.dralania.mule.tccTransaction.kit;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * @类名称: ServiceLoaderKit
 **/
public class ServiceLoaderKit {

    /**
     * 加载第一个服务实现
     */
    public static <S> S loadFirst(Class<S> clazz) {
        ServiceLoader<S> loader = loadAll(clazz);
        Iterator<S> iterator = loader.iterator();
        if (!iterator.hasNext()) {
            throw new IllegalStateException("在/META-INF/services/"+clazz.getName()+"中没有定义任何实现，请检查文件是否存在并且具有正确的实现类！");
        }
        // Returns the first provider in iteration order; each call builds a new loader and so a
        // new instance.
        return iterator.next();
    }

    /**
     * 加载所有服务
     */
    public static <S> ServiceLoader<S> loadAll(Class<S> clazz) {
        return ServiceLoader.load(clazz);
    }
}
