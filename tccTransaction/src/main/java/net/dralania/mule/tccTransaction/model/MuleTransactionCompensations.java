/*
 * Row model for a compensation record: the transaction id, the status the transaction should end
 * in and the creation time, each mapped to a column through DbField.
 */
package net.dralania.mule.tccTransaction.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import net.dralania.dateTime.DateTimeKit;
import net.dralania.mule.tccTransaction.annotation.DbField;

/**
 * 事务补偿记录，记录事务最终应执行的结果（confirm / cancel / delete）
 */
@Data
@NoArgsConstructor
public class MuleTransactionCompensations implements Serializable {
    @DbField(value = "trans_id")
    private String transId;

    @DbField(value = "status")
    private int status;

    @DbField(value = "create_time")
    private String createTime;

    public MuleTransactionCompensations(String transId, int status) {
        this.transId = transId;
        this.status = status;
        // Uses the same millisecond string format that the SQL templates compare as text.
        this.createTime = DateTimeKit.date().toString("yyyy-MM-dd HH:mm:ss.SSS");
    }
}
