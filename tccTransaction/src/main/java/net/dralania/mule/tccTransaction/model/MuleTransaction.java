/*
 * Holds one transaction record as a row of the log table; each @DbField names the column its field
 * maps to. The id constructor sets create and last time to the same millisecond timestamp and
 * starts an empty participant list. The no-arg constructor leaves those fields null.
 */
package net.dralania.mule.tccTransaction.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import net.dralania.dateTime.DateTimeKit;
import net.dralania.mule.tccTransaction.annotation.DbField;

/**
 * 事务记录，记录事务执行轨迹
 */
@Data
public class MuleTransaction implements Serializable {
    @DbField(value = "trans_id")
    private String transId;

    @DbField(value = "status")
    private int status;

    @DbField(value = "role")
    private int role;

    @DbField(value = "target_class")
    private String targetClass;

    @DbField(value = "target_method")
    private String targetMethod;

    @DbField(value = "participants", serializer = true)
    private List<MuleParticipant> participants;

    /**
     * Starts at 1 for a new record; the table describes this column as the optimistic-lock version
     * used during compensation.
     */
    @DbField(value = "version")
    private int version = 1;

    @DbField(value = "create_time")
    private String createTime;

    @DbField(value = "last_time")
    private String lastTime;

    public MuleTransaction() {
    }

    public MuleTransaction(String transId) {
        this.transId = transId;
        this.createTime = DateTimeKit.date().toString("yyyy-MM-dd HH:mm:ss.SSS");
        this.lastTime = this.createTime;
        this.participants = new ArrayList<>();
    }


    public void registerParticipant(MuleParticipant muleParticipant) {
        // Needs participants to be non-null. The id constructor sets it, but the no-arg
        // constructor does not.
        this.participants.add(muleParticipant);
    }

    public MuleParticipant lastOne() {
        // Returns the participant registered most recently. On an empty list, get(-1) throws
        // IndexOutOfBoundsException.
        return participants.get(participants.size() - 1);
    }
}
