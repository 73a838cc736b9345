/*
 * Maps a JDBC driver class name to a supported database type; only MySQL is listed.
 */
package net.dralania.mule.tccTransaction.enums;

import java.util.Arrays;

import net.dralania.mule.tccTransaction.exception.MuleTccException;

/**
 * Db类型
 **/
public enum DbTypeEnum {
    /**
     * MYSQL
     */
    MYSQL("mysql");

    private String dbType;

    DbTypeEnum(String dbType) {
        this.dbType = dbType;
    }

    /**
     * Matches by substring, so any driver name containing "mysql" is accepted; driverClassName
     * must not be null.
     */
    public static DbTypeEnum getDbTypeByDriverClassName(String driverClassName) {
        for (DbTypeEnum value : DbTypeEnum.values()) {
            if (driverClassName.contains(value.getDbType())) {
                return value;
            }
        }
        // No match throws rather than returning a default.
        throw new MuleTccException("不支持的DB类型，目前只支持{}", Arrays.asList(DbTypeEnum.values()));
    }

    public String getDbType() {
        return dbType;
    }

    @Override
    public String toString() {
        return getDbType();
    }
}
