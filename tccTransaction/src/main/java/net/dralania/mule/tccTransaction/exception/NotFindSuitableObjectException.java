/*
 * Exception for when no matching implementation or object is found; it only forwards to the base
 * constructors.
 */
package net.dralania.mule.tccTransaction.exception;

/**
 * 未找到合适的对象
 **/
public class NotFindSuitableObjectException extends MuleTccException {

    public NotFindSuitableObjectException(String message, Object... args) {
        super(message, args);
    }

    public NotFindSuitableObjectException(Throwable cause) {
        super(cause);
    }
}
