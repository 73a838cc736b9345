/*
 * Tests how ParticipantKit runs participant confirm and cancel methods, and how
 * ObjectContextHolder chooses a bean type. Before each test, a fake object context backed by a
 * class-to-bean map is installed, along with a fresh TransactionContext on the thread.
 * StockService's confirm takes no arguments, while cancel takes one String and always throws. That
 * mismatch exercises the no-argument fallback for confirm and the counting of retries for a cancel
 * that keeps failing.
 */
package net.dralania.mule.tccTransaction.kit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;
import net.dralania.mule.tccTransaction.model.MuleParticipant;
import net.dralania.mule.tccTransaction.model.TransactionContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 参与者执行规则（重试上限、无参方法回退）与对象上下文的类型选择
 */
class ParticipantKitTest {

    public interface Stock {
        void reduce(String sku);
    }

    /**
     * calls records each confirm and cancel invocation so the tests can count executions.
     */
    public static class StockService implements Stock {
        final List<String> calls = new ArrayList<>();

        @Override
        public void reduce(String sku) {
        }

        public void confirm() {
            calls.add("confirm()");
        }

        public void cancel(String sku) {
            calls.add("cancel(" + sku + ")");
            // Because cancel always fails, the participant stays in the list and its retries can
            // be counted.
            throw new IllegalStateException("库存服务不可用");
        }
    }

    /**
     * 以给定对象作为上下文中的全部bean
     */
    static void context(Map<Class<?>, Object> beans) {
        ObjectContextHolder.getInstance().setObjectContext(new ObjectContextHolder.ObjectContext() {
            @Override
            public <T> T getBean(Class<T> requiredType) {
                Object bean = beans.get(requiredType);
                if (bean == null) {
                    // An unregistered type throws, the same as a missing bean; chooseFirstExists
                    // then moves on to the next candidate type, as the interface case below shows.
                    throw new NotFindSuitableObjectException("没有【{}】", requiredType);
                }
                return requiredType.cast(bean);
            }
        });
    }

    private final StockService stock = new StockService();

    @BeforeEach
    void setUp() {
        context(Collections.singletonMap(StockService.class, stock));
        // A fresh context for each test keeps thread-local state from carrying over between tests.
        TransactionContextLocalKit.set(new TransactionContext());
    }

    /**
     * retries is the number of attempts already made before the call under test.
     */
    static MuleParticipant participant(int retries) {
        MuleParticipant participant = new MuleParticipant();
        participant.setTargetClass(StockService.class);
        participant.setConfirmMethod("confirm");
        participant.setCancelMethod("cancel");
        participant.setArgs(new Object[]{"sku-1"});
        // These args and types describe a single-String signature. It matches cancel(String) but
        // not confirm(), which forces the fallback.
        participant.setParameterTypes(new Class<?>[]{String.class});
        participant.setRetries(retries);
        participant.setParticipateCompensation(true);
        return participant;
    }

    @Test
    void confirmFallsBackToTheNoArgumentMethod() {
        List<MuleParticipant> participants = new ArrayList<>(Collections.singletonList(participant(0)));
        // With true, the confirm method is used: the single-String lookup finds nothing, confirm()
        // runs instead, and the participant is removed from the list after succeeding.
        ParticipantKit.exeParticipantMethod(true, 3, 1, participants);
        assertEquals(Collections.singletonList("confirm()"), stock.calls);
        assertTrue(participants.isEmpty());
    }

    @Test
    void retriesStopAtTheCap() {
        MuleParticipant participant = participant(1);
        List<MuleParticipant> participants = new ArrayList<>(Collections.singletonList(participant));
        // 已重试1次，本次设定5次，上限3：只再执行2次
        ParticipantKit.exeParticipantMethod(false, 3, 5, participants);
        // Two attempts are made: retries goes from 1 to 2 to 3 and stops at the cap of 3, although
        // 5 were asked for. The participant stays in the list because cancel kept failing.
        assertEquals(2, stock.calls.size());
        assertEquals(3, participant.getRetries());
        assertEquals(1, participants.size());
        // 达到上限后不再执行
        ParticipantKit.exeParticipantMethod(false, 3, 1, participants);
        assertEquals(2, stock.calls.size());
    }

    @Test
    void chooseFirstExistsPrefersTheBeanClassThenADeclaringInterface() throws Exception {
        ObjectContextHolder holder = ObjectContextHolder.getInstance();
        // With StockService registered, the bean's own class is chosen first.
        assertEquals(StockService.class, holder.chooseFirstExists(stock, Stock.class.getMethod("reduce", String.class)));
        context(Collections.singletonMap(Stock.class, stock));
        // With only the interface registered, the declaring interface Stock is chosen.
        assertEquals(Stock.class, holder.chooseFirstExists(stock, Stock.class.getMethod("reduce", String.class)));
        context(Collections.emptyMap());
        // With nothing registered, no candidate type fits and the call throws.
        assertThrows(NotFindSuitableObjectException.class,
                () -> holder.chooseFirstExists(stock, Stock.class.getMethod("reduce", String.class)));
    }
}
