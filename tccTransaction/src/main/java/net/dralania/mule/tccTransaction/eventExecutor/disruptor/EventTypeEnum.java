/*
 * Maps each event kind to the name of the coordinator service method that the Disruptor consumer
 * invokes by reflection, plus a readable description. Dispatch is by name alone, so each
 * methodName string must match an existing coordinator method exactly.
 */
package net.dralania.mule.tccTransaction.eventExecutor.disruptor;

import lombok.Getter;
import lombok.ToString;

/**
 * @类名称: EventTypeEnum
 **/
@Getter
@ToString
public enum EventTypeEnum {
    SAVE("save", "保存事务记录"),
    DELETE("delete", "删除事务记录"),
    DELETE_BY_CONTEXT("deleteByContext", "删除事务记录"),
    UPDATE_PARTICIPANT("updateParticipant", "更新事务参与者"),
    UPDATE_STATUS("updateStatus", "修改事务状态"),
    CANCEL("cancel", "执行失败，进行事务补偿"),
    CONFIRM("confirm", "执行成功，进行事务确认"),
    RPC_CANCEL("rpcCancel", "执行失败，通知参与者进行事务补偿"),
    RPC_CONFIRM("rpcConfirm", "执行成功，通知参与者进行事务确认");

    /**
     * 方法名
     */
    private final String methodName;

    /**
     * 介绍
     */
    private final String description;

    EventTypeEnum(String methodName, String description) {
        this.methodName = methodName;
        this.description = description;
    }
}
