/*
 * Exception for a failed transaction repository operation, with a formatted message.
 */
package net.dralania.mule.tccTransaction.exception;

/**
 * 事务存储库操作失败
 **/
public class RepositoryMapperException extends MuleTccException {

    public RepositoryMapperException(String message, Object... args) {
        super(message, args);
    }
}
