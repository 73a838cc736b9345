/*
 * Starts the TCC coordinator. The constructor registers a JVM shutdown hook that runs the shutdown
 * manager's startShutdown. start prints the banner, initializes the boot service with the config,
 * then starts the transaction factory.
 */
package net.dralania.mule.tccTransaction;

import net.dralania.ObjectKit.LogKit;
import net.dralania.mule.tccTransaction.banner.MuleTccBanner;
import net.dralania.mule.tccTransaction.service.MuleTccBootService;
import net.dralania.mule.tccTransaction.service.factory.TransactionFactoryComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 描述： Mule-Tcc事务启动引导类
 */

public class MuleTccTransactionBootApplication {

    private static final Logger log = LoggerFactory.getLogger(MuleTccTransactionBootApplication.class);

    private final MuleTccBootService muleTccBootService;
    private final MuleTccConfig muleTccConfig;
    public MuleTccTransactionBootApplication(MuleTccBootService muleTccBootService, MuleTccConfig muleTccConfig) {
        this.muleTccBootService = muleTccBootService;
        this.muleTccConfig = muleTccConfig;
        // 添加JVM正常关闭的回调钩子
        Runtime.getRuntime().addShutdownHook(new Thread(MuleTccShutdownManage.getInstance()::startShutdown,"Mule Tcc 关闭程序"));
    }

    /**
     * Initialization must come before startFactory; any Throwable from either step is logged and
     * ends the process with status -1, and System.exit still runs the registered shutdown hook.
     */
    public void start(){
        MuleTccBanner.banner();
        LogKit.info(log, "Mule Tcc 分布式事务协调器 开始启动...");
        try {
            muleTccBootService.initialization(muleTccConfig);
            TransactionFactoryComponent.startFactory();
            LogKit.info(log, "Mule Tcc 分布式事务协调器 启动成功...");
        }catch (Throwable e){
            LogKit.error(log, "初始化Mule Tcc失败",e);
            System.exit(-1);
        }
    }

}
