/*
 * Supplies JDBC connections for the database repository. setDataSource either adopts a data source
 * given in the configuration or builds a HikariCP pool from the DbConfig settings, then registers
 * for shutdown. getConnection must not be called before setDataSource.
 */
package net.dralania.mule.tccTransaction.service.coordinator.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import net.dralania.ObjectKit.LogKit;
import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.MuleTccShutdownManage;
import net.dralania.mule.tccTransaction.service.MuleTccShutdownService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源管理：使用配置中给定的数据源，否则按 DbConfig 建立 HikariCP 连接池；关闭时最后关闭
 */
public class DataSourceManage implements MuleTccShutdownService {
    private static final Logger log = LoggerFactory.getLogger(DataSourceManage.class);

    /**
     * Null until setDataSource runs.
     */
    private DataSource dataSource;

    public void setDataSource(MuleTccConfig.DbConfig dbConfig) {
        // A supplied data source takes priority, and every pool setting below is then ignored.
        if (dbConfig.getDataSource() != null) {
            this.dataSource = dbConfig.getDataSource();
        } else {
            HikariConfig hikariConfig = new HikariConfig();
            hikariConfig.setPoolName("Mule-Tcc-Pool");
            hikariConfig.setDriverClassName(dbConfig.getDriverClassName());
            hikariConfig.setJdbcUrl(dbConfig.getUrl());
            hikariConfig.setUsername(dbConfig.getUsername());
            hikariConfig.setPassword(dbConfig.getPassword());
            // maxActive becomes Hikari's maximum pool size and minIdle its minimum idle count; the
            // timeouts and lifetime are passed through unchanged as Hikari milliseconds.
            hikariConfig.setMaximumPoolSize(dbConfig.getMaxActive());
            hikariConfig.setMinimumIdle(dbConfig.getMinIdle());
            hikariConfig.setConnectionTimeout(dbConfig.getConnectionTimeout());
            hikariConfig.setIdleTimeout(dbConfig.getIdleTimeout());
            hikariConfig.setMaxLifetime(dbConfig.getMaxLifetime());
            hikariConfig.setConnectionTestQuery(dbConfig.getConnectionTestQuery());
            // Extra driver properties are optional; a null map is skipped.
            if (dbConfig.getDataSourcePropertyMap() != null) {
                dbConfig.getDataSourcePropertyMap().forEach(hikariConfig::addDataSourceProperty);
            }
            this.dataSource = new HikariDataSource(hikariConfig);
        }
        // Registered in both branches, though shutdown closes only a pool built here.
        MuleTccShutdownManage.getInstance().addComponents(this);
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * 只关闭自己建立的连接池
     */
    @Override
    public void shutdown() {
        // A data source supplied through the configuration is left open for its owner to close.
        if (dataSource instanceof HikariDataSource) {
            LogKit.debug(log, "关闭数据源连接池...");
            ((HikariDataSource) dataSource).close();
        }
    }

    /**
     * 在所有排序组件之后关闭
     */
    @Override
    public int order() {
        // A negative order places this after every component with a non-negative order, so
        // components such as the event executor, at order 2, stop before connections go away.
        return -1;
    }

    @Override
    public String componentName() {
        return "数据源管理";
    }
}
