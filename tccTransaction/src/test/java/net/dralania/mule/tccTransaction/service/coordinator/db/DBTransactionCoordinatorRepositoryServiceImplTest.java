/*
 * Integration tests for the database-backed transaction store, run against a live MySQL-compatible
 * database whose URL can be set by system property. Helper factories build a START transaction in
 * the TRYING state with two participants, whose mixed argument values and primitive and boxed
 * parameter types exercise serialization. The tests cover full read-back under both serializers,
 * optimistic locking with its version wraparound and time check, saving, reading and deleting
 * compensation records, cleanup of old orphan records, and refusal of an unsupported driver. Most
 * tests share one Kryo-backed repository; the round-trip test builds one repository per
 * serializer.
 */
package net.dralania.mule.tccTransaction.service.coordinator.db;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.exception.MuleTccException;
import net.dralania.mule.tccTransaction.kit.TableSqlKit;
import net.dralania.mule.tccTransaction.model.MuleParticipant;
import net.dralania.mule.tccTransaction.model.MuleTransaction;
import net.dralania.mule.tccTransaction.model.MuleTransactionCompensations;
import net.dralania.mule.tccTransaction.serializer.JdkObjectSerializer;
import net.dralania.mule.tccTransaction.serializer.KryoObjectSerializer;
import net.dralania.mule.tccTransaction.serializer.ObjectSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * 事务记录存储，在 MariaDB 上（见 .ci/mariadb.sh），与协调服务相同的初始化方式
 */
class DBTransactionCoordinatorRepositoryServiceImplTest {

    static DBTransactionCoordinatorRepositoryServiceImpl repository(ObjectSerializer serializer) {
        MuleTccConfig config = new MuleTccConfig();
        config.setApplicationName("order-service");
        // The URL can be overridden with the mule-tcc.db-config.url system property; otherwise a
        // local default is used.
        config.getDbConfig().setUrl(System.getProperty("mule-tcc.db-config.url", "jdbc:mysql://localhost:3306/mule_tcc"));
        config.getDbConfig().setUsername("mule");
        config.getDbConfig().setPassword("mule");
        // The pool is kept small, with one to two connections.
        config.getDbConfig().setMaxActive(2);
        config.getDbConfig().setMinIdle(1);
        DBTransactionCoordinatorRepositoryServiceImpl repository = new DBTransactionCoordinatorRepositoryServiceImpl();
        repository.setSerializer(serializer);
        repository.initCoordinatorRepository(config);
        return repository;
    }

    /**
     * A shared Kryo-backed repository created once when the class loads; tests that use it stay
     * apart through random transaction ids.
     */
    private static final DBTransactionCoordinatorRepositoryServiceImpl REPOSITORY = repository(new KryoObjectSerializer());

    static Stream<ObjectSerializer> serializers() {
        return Stream.of(new KryoObjectSerializer(), new JdkObjectSerializer());
    }

    /**
     * A null lastTime keeps the object's own value; a given timestamp lets a test make a record
     * look old.
     */
    static MuleTransaction transaction(String lastTime) {
        // A random UUID id keeps rows from repeated runs from colliding.
        MuleTransaction transaction = new MuleTransaction(UUID.randomUUID().toString());
        transaction.setRole(MuleRoleEnum.START.getCode());
        transaction.setStatus(MuleActionEnum.TRYING.getCode());
        transaction.setTargetClass("com.example.OrderService");
        transaction.setTargetMethod("order");
        transaction.setLastTime(lastTime == null ? transaction.getLastTime() : lastTime);
        // The int.class and Long.class parameter types and the mixed argument values check that
        // primitive types and boxed values survive serialization.
        transaction.registerParticipant(participant("confirmOrder", new Object[]{"sku-1", 3}, String.class, int.class));
        transaction.registerParticipant(participant("confirmStock", new Object[]{7L}, Long.class));
        return transaction;
    }

    static MuleParticipant participant(String confirm, Object[] args, Class<?>... parameterTypes) {
        MuleParticipant participant = new MuleParticipant();
        // String.class is only a class value to store and read back; nothing is invoked on it
        // here.
        participant.setTargetClass(String.class);
        participant.setConfirmMethod(confirm);
        participant.setCancelMethod("cancel");
        participant.setArgs(args);
        participant.setParameterTypes(parameterTypes);
        participant.setParticipateCompensation(true);
        return participant;
    }

    static String secondsAgo(int seconds) {
        // Formats an instant in the past with millisecond precision; for example, 60 gives the
        // time one minute before now. Multiplying by 1000L widens to long before the
        // multiplication, so large seconds values do not overflow int.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    @ParameterizedTest
    @MethodSource("serializers")
    void savedRecordIsReadBackWhole(ObjectSerializer serializer) {
        // A fresh repository per serializer, so the same serializer that wrote the record also
        // reads it back.
        DBTransactionCoordinatorRepositoryServiceImpl repository = repository(serializer);
        MuleTransaction transaction = transaction(null);
        assertTrue(repository.saveTransactionLog(transaction));

        MuleTransaction read = repository.getMuleTransactionById(transaction.getTransId());
        assertEquals(transaction.getTargetClass(), read.getTargetClass());
        // The create time must come back as the identical string.
        assertEquals(transaction.getCreateTime(), read.getCreateTime());
        assertEquals(MuleRoleEnum.START.getCode(), read.getRole());
        // After a single save, the record reads back with version 1.
        assertEquals(1, read.getVersion());
        List<MuleParticipant> participants = read.getParticipants();
        assertEquals(2, participants.size());
        assertArrayEquals(new Object[]{"sku-1", 3}, participants.get(0).getArgs());
        assertArrayEquals(new Class<?>[]{String.class, int.class}, participants.get(0).getParameterTypes());
        assertEquals("confirmStock", participants.get(1).getConfirmMethod());
        assertEquals(String.class, participants.get(1).getTargetClass());
        assertTrue(participants.get(1).getParticipateCompensation());
        assertTrue(repository.delete(transaction.getTransId()));
        // After the delete, reading the missing id returns null instead of throwing.
        assertNull(repository.getMuleTransactionById(transaction.getTransId()));
    }

    @Test
    void optimisticLockIsWonOnceRefusedWhenStaleOrRecentAndWrapsAtTheColumnLimit() throws InterruptedException {
        // last_time is a minute old, well past the 5 second window used below.
        MuleTransaction old = transaction(secondsAgo(60));
        // version 列为 tinyint，上限127
        old.setVersion(127);
        REPOSITORY.saveTransactionLog(old);
        // This wins because the version matches and last_time is 60 s old. The version wraps from
        // 127 to 1 instead of becoming 128.
        assertTrue(REPOSITORY.getOptimisticLocks(old, 5));
        MuleTransaction read = REPOSITORY.getMuleTransactionById(old.getTransId());
        assertEquals(1, read.getVersion());
        // last_time刚被更新
        assertFalse(REPOSITORY.getOptimisticLocks(read, 5));
        // The 50 ms sleep ensures the last_time written above is strictly in the past for the
        // zero-second window.
        Thread.sleep(50);
        // old still carries version 127, so it loses even with a zero-second window.
        assertFalse(REPOSITORY.getOptimisticLocks(old, 0));
        // read has version 1 and passes the zero window, so it wins and the version is bumped to
        // 2.
        assertTrue(REPOSITORY.getOptimisticLocks(read, 0));
        assertEquals(2, REPOSITORY.getMuleTransactionById(old.getTransId()).getVersion());
    }

    @Test
    void compensationRecordIsSavedReadAndDeleted() {
        MuleTransaction transaction = transaction(null);
        MuleTransactionCompensations compensations = new MuleTransactionCompensations(transaction.getTransId(), MuleActionEnum.CANCELING.getCode());
        assertTrue(REPOSITORY.saveCompensationsLog(compensations));
        // The lookup goes by the transaction's id only; the transaction itself is never saved in
        // this test.
        MuleTransactionCompensations read = REPOSITORY.getMuleTransactionCompensationsLog(transaction);
        assertEquals(MuleActionEnum.CANCELING.getCode(), read.getStatus());
        assertEquals(compensations.getCreateTime(), read.getCreateTime());
        assertTrue(REPOSITORY.deleteTransactionCompensationsLog(read));
        assertNull(REPOSITORY.getMuleTransactionCompensationsLog(transaction));
    }

    @Test
    void onlyOldCompensationRecordsWithoutTransactionAreDeleted() {
        // orphan has no saved transaction, kept has one, and young has none but is created just
        // now.
        MuleTransaction orphan = transaction(null);
        MuleTransaction kept = transaction(null);
        MuleTransaction young = transaction(null);
        REPOSITORY.saveTransactionLog(kept);
        for (MuleTransaction transaction : Arrays.asList(orphan, kept, young)) {
            MuleTransactionCompensations compensations = new MuleTransactionCompensations(transaction.getTransId(), MuleActionEnum.CONFIRMING.getCode());
            if (transaction != young) {
                // 120 seconds old, which is past the 30 second threshold used below.
                compensations.setCreateTime(secondsAgo(120));
            }
            REPOSITORY.saveCompensationsLog(compensations);
        }
        // Compensation records older than 30 s without a saved transaction are deleted: orphan
        // goes, kept survives because its transaction exists, and young survives because of its
        // age.
        assertTrue(REPOSITORY.deleteExcessCompensationRecord(30));
        assertNull(REPOSITORY.getMuleTransactionCompensationsLog(orphan));
        assertNotNull(REPOSITORY.getMuleTransactionCompensationsLog(kept));
        assertNotNull(REPOSITORY.getMuleTransactionCompensationsLog(young));
    }

    @Test
    void unsupportedDriverIsRefused() {
        // The PostgreSQL driver name is refused with MuleTccException instead of producing table
        // SQL.
        assertThrows(MuleTccException.class, () -> TableSqlKit.getCreateTableSql("org.postgresql.Driver", "order_service"));
    }
}
