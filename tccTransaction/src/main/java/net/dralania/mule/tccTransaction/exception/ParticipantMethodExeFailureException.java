/*
 * Exception for a failed participant method call; the first constructor takes the cause from a
 * trailing Throwable argument, the second takes it explicitly.
 */
package net.dralania.mule.tccTransaction.exception;

/**
 * 参与者方法执行失败
 **/
public class ParticipantMethodExeFailureException extends MuleTccException {

    public ParticipantMethodExeFailureException(String message, Object... args) {
        super(message, args);
    }

    public ParticipantMethodExeFailureException(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }
}
