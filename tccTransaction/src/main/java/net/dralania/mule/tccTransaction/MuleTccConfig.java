/*
 * Holds the settings for the TCC coordinator as mutable bean properties generated by Lombok, each
 * with a default. The defaults are the kryo serializer, the db repository, a retry max of 3,
 * scheduler delays in seconds, a buffer size of 2 << 10 = 2048, and twice the processor count as
 * consumer threads. The scheduler thread max is 2 when more than four processors are reported,
 * else 1. Database settings sit in a nested DbConfig that starts non-null.
 */
package net.dralania.mule.tccTransaction;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import lombok.Data;

/*
 * 描述： Mule-Tcc配置类
 */

@Data
public class MuleTccConfig {

    /**
     * 当前应用程序名称
     */
    private String applicationName;

    /**
     * 序列化方式
     */
    private String serializer = "kryo";

    /**
     * 事务定时任务最大线程数
     */
    private int scheduledThreadMax = Runtime.getRuntime().availableProcessors() > 4 ? 2 : 1;

    /**
     * 【系统调度】延迟时间,单位秒
     */
    private int scheduledDelay = 30;

    /**
     * 【系统调度】初始化延迟,单位秒
     */
    private int scheduledInitDelay = 5;

    /**
     * 最大重试次数
     */
    private int retryMax = 3;

    /**
     * 【补偿调度】事务在日志中补偿再次进行判断时间（秒）
     */
    private int recoverTimeInterval = 5;

    /**
     * 【补偿调度】间隔多久执行：补偿首次尝试
     */
    private int firstRecoveryTimeInterval = 15;

    /**
     * 【补偿调度】间隔多久执行：删除多余的补偿记录
     */
    private int deleteExcessCompensationRecordInitialDelay = 30;

    /**
     * 存储支持类型
     */
    private String repositorySupport = "db";

    /**
     * 用于bufferSize循环区的大小
     */
    private int bufferSize = 2 << 10;

    /**
     * 用于消费数据库操作的线程数
     */
    private int consumerThreadNum = Runtime.getRuntime().availableProcessors() << 1;


    /**
     *  DbConfig 存储类型：db配置
     */
    private DbConfig dbConfig = new DbConfig();

    @Data
    public static class DbConfig{
        private String driverClassName = "com.mysql.jdbc.Driver";
        private String url;
        private String username;
        private String password;
        private int maxActive = 20;
        private int minIdle = 10;
        /**
         * Timeouts are kept in milliseconds: 10 seconds gives 10000 here, idleTimeout is 600000
         * and maxLifetime is 1800000.
         */
        private long connectionTimeout = TimeUnit.SECONDS.toMillis(10L);
        private long idleTimeout = TimeUnit.MINUTES.toMillis(10L);
        private long maxLifetime = TimeUnit.MINUTES.toMillis(30L);
        private String connectionTestQuery;
        //数据源属性Map设置
        private Map<String, Object> dataSourcePropertyMap;

        private DataSource dataSource;
    }

}
