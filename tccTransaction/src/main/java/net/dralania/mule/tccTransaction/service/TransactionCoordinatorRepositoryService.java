/*
 * Storage contract for transaction logs and compensation records; the default coordinator picks an
 * implementation by getScheme, calls setSerializer and then initCoordinatorRepository before any
 * other use.
 */
package net.dralania.mule.tccTransaction.service;

import java.util.List;

import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.enums.RepositorySupportEnum;
import net.dralania.mule.tccTransaction.model.MuleTransaction;
import net.dralania.mule.tccTransaction.model.MuleTransactionCompensations;
import net.dralania.mule.tccTransaction.serializer.ObjectSerializer;

/**
 * 事务协调储存库
 */
public interface TransactionCoordinatorRepositoryService {

    void initCoordinatorRepository(MuleTccConfig config);

    void setSerializer(ObjectSerializer serializer);

    RepositorySupportEnum getScheme();

    boolean saveTransactionLog(MuleTransaction muleTransaction);

    boolean updateMuleTransactionLogStatus(MuleTransaction muleTransaction);

    boolean updateParticipant(MuleTransaction muleTransaction);

    MuleTransaction getMuleTransactionById(String transId);

    boolean delete(String transId);

    List<MuleTransaction> getAllMuleTransaction();

    /**
     * With the database template, the row is taken only if its version still matches and last_time
     * is older than recoverTimeInterval seconds; taking it moves the version on and refreshes
     * last_time.
     */
    boolean getOptimisticLocks(MuleTransaction transaction, Integer recoverTimeInterval);

    boolean saveCompensationsLog(MuleTransactionCompensations transactionCompensations);

    MuleTransactionCompensations getMuleTransactionCompensationsLog(MuleTransaction transaction);

    boolean deleteTransactionCompensationsLog(MuleTransactionCompensations transactionCompensations);

    /**
     * With the database template, removes compensation records older than initialDelay seconds
     * whose transaction row no longer exists.
     */
    boolean deleteExcessCompensationRecord(int initialDelay);
}
