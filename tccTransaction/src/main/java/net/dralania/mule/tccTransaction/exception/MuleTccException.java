/*
 * Runtime exception whose message is built by formatting a template with arguments; a trailing
 * Throwable argument also becomes the cause.
 */
package net.dralania.mule.tccTransaction.exception;

import net.dralania.ObjectKit.StrKit;

/**
 * Mule Tcc 异常；消息模板中的 {} 按顺序由参数替换，末尾参数为 Throwable 时作为异常原因
 **/
public class MuleTccException extends RuntimeException {

    public MuleTccException(String message, Object... args) {
        // The trailing Throwable is still part of args when passed to the formatter, and is also
        // used as the cause; for example, (msg, id, e) gives cause e.
        super(StrKit.format(message, args), lastThrowable(args));
    }

    public MuleTccException(Throwable cause) {
        super(cause);
    }

    public MuleTccException(Throwable cause, String message, Object... args) {
        super(StrKit.format(message, args), cause);
    }

    /**
     * Returns null for null or empty args, or when the last element is not a Throwable.
     */
    private static Throwable lastThrowable(Object[] args) {
        if (args == null || args.length == 0 || !(args[args.length - 1] instanceof Throwable)) {
            return null;
        }
        return (Throwable) args[args.length - 1];
    }
}
