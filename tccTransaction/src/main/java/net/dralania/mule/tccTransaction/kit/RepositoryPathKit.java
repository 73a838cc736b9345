/*
 * Turns an application name into a table name: every hyphen becomes an underscore.
 */
package net.dralania.mule.tccTransaction.kit;

/**
 * @类名称: RepositoryPathKit
 **/
public class RepositoryPathKit {

    public static String getAppDbTableName(String applicationName) {
        return applicationName.replaceAll("-", "_");
    }
}
