/*
 * Describes one participant call: what is needed to find and invoke the target again, its confirm
 * and cancel method names, and a retry counter that starts at 0.
 */
package net.dralania.mule.tccTransaction.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 事务参与者，记录目标方法及其confirm和cancel方法
 */
@Data
public class MuleParticipant implements Serializable {

    private String transId;

    private Class<?> targetClass;

    private String targetMethod;

    private Object[] args;

    private Class<?>[] parameterTypes;

    private String confirmMethod;

    private String cancelMethod;

    private Integer retries = 0;

    private Boolean participateCompensation;

}
