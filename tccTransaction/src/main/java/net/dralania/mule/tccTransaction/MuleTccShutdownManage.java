/*
 * Collects components that must be closed when the JVM stops and closes them in a fixed order
 * through one process-wide instance. Components register through addComponents and are filed by
 * their order value. startShutdown, run from the JVM shutdown hook, walks the ordered groups and
 * then the unordered list. Both collections are shared state guarded by the instance monitor.
 */
package net.dralania.mule.tccTransaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.dralania.ObjectKit.LogKit;
import net.dralania.mule.tccTransaction.service.MuleTccShutdownService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 描述： Mule-Tcc关闭管理器
 */

public class MuleTccShutdownManage {

    private static final Logger log = LoggerFactory.getLogger(MuleTccShutdownManage.class);

    /**
     * Sorted ascending by order key, so order 0 closes before order 5; components sharing an order
     * close in the order they were added.
     */
    private final Map<Integer,List<MuleTccShutdownService>> orderComponents = new TreeMap<>(Comparator.naturalOrder());
    private final List<MuleTccShutdownService> randomComponents = new ArrayList<>();

    private MuleTccShutdownManage(){};

    public static MuleTccShutdownManage getInstance(){
        return MuleTccShutdownManageEnum.INSTANCE.getMuleTccShutdownManage();
    }

    public synchronized void addComponents(MuleTccShutdownService shutdownService){
        int order = shutdownService.order();
        // Only orders of 0 and above are ranked; any negative order, such as -1, goes to the
        // unordered list that closes last.
        if (order>-1){
            orderComponents.computeIfAbsent(order,k-> new ArrayList<>()).add(shutdownService);
        }else{
            randomComponents.add(shutdownService);
        }
        LogKit.debug(log,"【{}】成功添加到Mule Tcc组件关闭系统...",() -> new Object[]{shutdownService.componentName()});
    }

    synchronized void startShutdown(){
        LogKit.debug(log,"Mule Tcc 开始逐步关闭组件...");
        for (Integer order : orderComponents.keySet()){
            List<MuleTccShutdownService> shutdownServices = orderComponents.get(order);
            for (MuleTccShutdownService shutdownService : shutdownServices) {
                shutdown(shutdownService);
            }
        }

        for (MuleTccShutdownService randomComponent : randomComponents) {
            shutdown(randomComponent);
        }
        LogKit.debug(log,"Mule Tcc 组件全部关闭...");
    }

    /**
     * Catches Exception per component so a failing close is logged and the remaining components
     * still close; an Error is not caught here.
     */
    private void shutdown(MuleTccShutdownService shutdownService){
        String componentName = shutdownService.componentName();
        try {
            LogKit.debug(log,"组件对象【{}】开始关闭...",componentName);
            shutdownService.shutdown();
        }catch (Exception e){
            LogKit.error(log,"关闭组件对象【{}】时发生例外",componentName,e);
        }
    }



    /**
     * The enum holder creates the single instance when the enum is first initialized, which the
     * JVM does once and thread-safely.
     */
    private enum MuleTccShutdownManageEnum{
        INSTANCE;

        private MuleTccShutdownManage muleTccShutdownManage = new MuleTccShutdownManage();

        public MuleTccShutdownManage getMuleTccShutdownManage() {
            return muleTccShutdownManage;
        }
    }
}
