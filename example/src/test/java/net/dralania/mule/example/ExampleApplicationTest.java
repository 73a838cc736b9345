/*
 * Integration test that boots the example on port 18081 against a local MySQL-protocol database.
 * StockClient is pointed back into the same process, where Recorder captures each transaction
 * context header instead of changing stock. Tests drive /order and /stock over HTTP, then poll the
 * captured console output, Recorder.CONTEXTS and the coordinator's stored records until the
 * expected confirm, cancel or delete appears. Recorder.CONTEXTS is static and shared by all tests,
 * so each test uses its own sku to pick out its entries. Recovery tests write fabricated crashed
 * records straight into the coordinator and wait for the scheduled self-healing, which the
 * properties tune to one-second intervals and two retries.
 */
package net.dralania.mule.example;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import feign.RequestTemplate;

import net.dralania.mule.tccSpringcloud.MuleTccFeignRequestInterceptor;
import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.MuleTccProxyInvocationHandler;
import net.dralania.mule.tccTransaction.annotation.MuleTcc;
import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;
import net.dralania.mule.tccTransaction.kit.TransactionContextLocalKit;
import net.dralania.mule.tccTransaction.model.MuleParticipant;
import net.dralania.mule.tccTransaction.model.MuleTransaction;
import net.dralania.mule.tccTransaction.model.MuleTransactionCompensations;
import net.dralania.mule.tccTransaction.model.TransactionContext;
import net.dralania.mule.tccTransaction.serializer.KryoObjectSerializer;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorService;
import net.dralania.mule.tccTransaction.service.coordinator.db.DBTransactionCoordinatorRepositoryServiceImpl;
import net.dralania.mule.tccTransaction.service.factory.TransactionFactoryManageEnum;
import net.dralania.mule.tccTransaction.service.handler.LocalTransactionHandlerServiceImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例服务经由真实的自动配置启动于 MariaDB 之上（见 .ci/mariadb.sh）；StockClient 指向本服务的 /recorded/stock，
 * 该接口只记录收到的事务上下文
 */
@ExtendWith(OutputCaptureExtension.class)
@Import(ExampleApplicationTest.Recorder.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=18081", "spring.application.name=example-test", "example.call-stock=true",
        "example.stock-url=http://localhost:18081/recorded", "mule-tcc.success-code=200,201",
        "mule-tcc.scheduled-delay=1", "mule-tcc.scheduled-init-delay=1", "mule-tcc.recover-time-interval=1",
        "mule-tcc.retry-max=2"})
class ExampleApplicationTest {

    static {
        // 每次从空库启动：表由启动过程创建，也不会遗留上次运行的记录
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/mule_tcc", "mule", "mule")) {
            // Runs in the static initialiser, before the Spring context starts, so the
            // coordinator's startup finds neither table.
            connection.createStatement().execute("DROP TABLE IF EXISTS example_test, example_test_compensations");
        } catch (SQLException e) {
            // Failing to reach the database aborts class initialisation, so no test runs at all.
            throw new IllegalStateException(e);
        }
    }

    @RestController
    static class Recorder {
        /**
         * Written by HTTP worker threads and read by test threads, hence a copy-on-write list.
         * Entries are never removed, so every lookup filters by sku.
         */
        static final List<TransactionContext> CONTEXTS = new CopyOnWriteArrayList<>();

        @PostMapping("/recorded/stock")
        public ResponseEntity<Boolean> stock(@RequestHeader("MULE_TCC_TRANSACTION_CONTEXT") String context,
                                            @RequestParam String sku, @RequestParam boolean fail) {
            // The header value arrives URL-encoded, so it is decoded before the JSON is parsed
            // into a TransactionContext.
            TransactionContext transactionContext = JSON.parseObject(URLDecoder.decode(context, StandardCharsets.UTF_8), TransactionContext.class);
            // Overwrites the role with the sku's hash as a tag, so actions(sku) and transId(sku)
            // can find this request later; the role the caller sent is not kept.
            transactionContext.setRole(sku.hashCode());
            CONTEXTS.add(transactionContext);
            // 与库存服务一样，只有try会失败
            boolean tryFails = fail && transactionContext.getAction() == MuleActionEnum.TRYING.getCode();
            // A 500 on a failing try makes the Feign call in OrderService.order throw, so the
            // order try fails as well; every other phase gets 200.
            return ResponseEntity.status(tryFails ? 500 : 200).body(true);
        }

        /**
         * 以普通bean名称（而非类名）注册的JDK动态代理，其接口方法带@MuleTcc
         */
        @Bean
        Reserve plainNamedProxy() {
            // The handler returns the invoked method's name, which lets a test see whether a call
            // reached this original handler.
            return (Reserve) Proxy.newProxyInstance(Reserve.class.getClassLoader(), new Class<?>[]{Reserve.class},
                    (proxy, method, args) -> method.getName());
        }
    }

    // Only reserve carries @MuleTcc; name is plain, so it shows whether unannotated methods pass
    // through the wrapping handler untouched.
    interface Reserve {
        @MuleTcc(currentMethod = true)
        String reserve();

        String name();
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    TransactionCoordinatorService coordinator;

    @Autowired
    MuleTccConfig config;

    /**
     * 最多等待30秒：执行者未完成的补偿，由自我修复程序在首次恢复间隔（15秒）之后完成
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 100 ms make the 30-second ceiling. The final assert checks again, so a
        // timeout fails with the condition still false.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * 记录接口按顺序收到的事务动作；role 中存放的是 sku 的 hashCode
     */
    static List<Integer> actions(String sku) {
        // Relies on the role tag set in Recorder.stock; the list keeps the order in which the
        // requests arrived.
        return Recorder.CONTEXTS.stream().filter(c -> c.getRole() == sku.hashCode())
                .map(TransactionContext::getAction).collect(Collectors.toList());
    }

    static String transId(String sku) {
        // Throws if nothing for that sku has been recorded yet; callers reach it only after an
        // actions(sku) size check has passed, through && short-circuiting.
        return Recorder.CONTEXTS.stream().filter(c -> c.getRole() == sku.hashCode()).findFirst().get().getTransId();
    }

    MuleTransaction record(String transId) {
        // Loads every stored transaction and matches by id; a null result is how the tests detect
        // that a finished record was removed.
        return coordinator.getAllMuleTransaction(null).stream().filter(t -> t.getTransId().equals(transId)).findFirst().orElse(null);
    }

    int order(String query) {
        // Amount is fixed at 2, so log lines read amount=2. TestRestTemplate does not throw on 4xx
        // or 5xx, which lets the status code be returned and asserted.
        return rest.postForEntity("/order?amount=2&" + query, null, String.class).getStatusCodeValue();
    }

    /**
     * 请求头由调用方的Feign拦截器生成，与订单服务调用库存服务时相同
     */
    int stock(String query, String transId, MuleActionEnum action) {
        // Builds the context that a caller thread would hold, has the interceptor serialise it
        // into a header, then clears the thread-local so it cannot affect later calls made on this
        // test thread.
        TransactionContext context = new TransactionContext();
        context.setTransId(transId);
        context.setAction(action.getCode());
        TransactionContextLocalKit.set(context);
        RequestTemplate template = new RequestTemplate();
        new MuleTccFeignRequestInterceptor().apply(template);
        TransactionContextLocalKit.clear();
        HttpHeaders headers = new HttpHeaders();
        // Copies only the first value of the context header that the interceptor added to the
        // template.
        headers.set("MULE_TCC_TRANSACTION_CONTEXT", template.headers().get("MULE_TCC_TRANSACTION_CONTEXT").iterator().next());
        // Amount 3 keeps these direct stock calls apart from the order-driven ones in the log.
        return rest.postForEntity("/stock?amount=3&" + query, new HttpEntity<>(headers), String.class).getStatusCodeValue();
    }

    @Test
    void bootStartsTheCoordinatorAndCreatesTheTables(CapturedOutput output) {
        assertTrue(output.getOut().contains(":: Mule TCC ::"));
        assertTrue(output.getOut().contains("Mule Tcc 分布式事务协调器 启动成功"));
        // A fresh random id that was never saved; both lookups must return null rather than throw.
        MuleTransaction absent = new MuleTransaction(UUID.randomUUID().toString());
        assertNull(record(absent.getTransId()));
        assertNull(coordinator.getMuleTransactionCompensationsLog(absent, null));
    }

    @Test
    void aJdkProxyBeanUnderAPlainNameIsWrappedThroughItsInterface(@Autowired Reserve reserve) {
        // The injected bean must be the wrapper proxy whose handler is a
        // MuleTccProxyInvocationHandler, not the plain Reserve proxy registered by
        // plainNamedProxy.
        assertInstanceOf(MuleTccProxyInvocationHandler.class, Proxy.getInvocationHandler(reserve));
        // name has no @MuleTcc, so the wrapper hands it to the original handler, which answers
        // with the method name.
        assertEquals("name", reserve.name());
    }

    @Test
    void successfulTryConfirmsWithItsArgumentsAndTheFeignParticipant(CapturedOutput output) throws Exception {
        assertEquals(200, order("sku=B1"));
        await(() -> output.getOut().contains("order confirm: confirm sku=B1 amount=2"));
        // Confirmation is not yet finished when the HTTP response returns, so the test polls until
        // the recorder has seen two actions and the coordinator's record is gone.
        await(() -> actions("B1").size() == 2 && record(transId("B1")) == null);
        assertEquals(List.of(MuleActionEnum.TRYING.getCode(), MuleActionEnum.CONFIRMING.getCode()), actions("B1"));
        assertFalse(output.getOut().contains("order cancel: release sku=B1"));
    }

    @Test
    void failingTryCancels(CapturedOutput output) throws Exception {
        // fail=order throws after the remote try has already been recorded, so the recorder must
        // see TRYING followed by CANCELING.
        assertEquals(500, order("sku=B2&fail=order"));
        await(() -> output.getOut().contains("order cancel: release sku=B2 amount=2"));
        await(() -> actions("B2").size() == 2 && record(transId("B2")) == null);
        assertEquals(MuleActionEnum.CANCELING.getCode(), actions("B2").get(1));
        assertFalse(output.getOut().contains("order confirm: confirm sku=B2"));
    }

    @Test
    void statusOutsideSuccessCodeCancelsAndABoundSuccessCodeConfirms(CapturedOutput output) throws Exception {
        // Both service calls succeed and only the HTTP status differs: 400 is outside
        // mule-tcc.success-code and must cancel, while 201 is inside it and must confirm.
        assertEquals(400, order("sku=B3&status=400"));
        assertEquals(201, order("sku=B4&status=201"));
        await(() -> output.getOut().contains("order cancel: release sku=B3 amount=2"));
        await(() -> output.getOut().contains("order confirm: confirm sku=B4 amount=2"));
    }

    @Test
    void failedRemoteTryIsDeletedNotCancelled(CapturedOutput output) throws Exception {
        // fail=stock makes the recorder answer 500 to the remote try, so the Feign call throws
        // inside the order try and the whole request fails.
        assertEquals(500, order("sku=B5&fail=stock"));
        // 订单自身 exceptionNotRollBack = false，仍执行cancel；Feign参与者的try失败，只通知删除
        await(() -> output.getOut().contains("order cancel: release sku=B5 amount=2"));
        await(() -> actions("B5").size() == 2);
        assertEquals(List.of(MuleActionEnum.TRYING.getCode(), MuleActionEnum.DELETE.getCode()), actions("B5"));
    }

    @Test
    void failedTryLeavesTheTransactionWhenExceptionNotRollBack(CapturedOutput output) throws Exception {
        // Calls StockService directly with no incoming context header; its try throws.
        assertEquals(500, rest.postForEntity("/stock?sku=B6&amount=1&fail=true", null, String.class).getStatusCodeValue());
        // A fixed pause so that an unwanted cancel would have time to show up before the negative
        // assert.
        Thread.sleep(1000);
        assertTrue(output.getOut().contains("stock try: freeze sku=B6"));
        assertFalse(output.getOut().contains("stock cancel: unfreeze sku=B6"));
    }

    @Test
    void rpcParticipantRecordsTheTryAndConfirmsOnRequest(CapturedOutput output) {
        String transId = UUID.randomUUID().toString();
        // Acts as a remote caller: the TRYING header makes this service a participant in a
        // transaction that another side started.
        assertEquals(200, stock("sku=C1&fail=false", transId, MuleActionEnum.TRYING));
        MuleTransaction record = record(transId);
        // After the try the record stays stored with the RPC role and AFTER_TRYING status, waiting
        // for the caller's decision.
        assertEquals(MuleRoleEnum.RPC.getCode(), record.getRole());
        assertEquals(MuleActionEnum.AFTER_TRYING.getCode(), record.getStatus());
        // The CONFIRMING request must finish its work before it responds: the output and the
        // removed record are checked right away, without polling.
        assertEquals(200, stock("sku=C1&fail=false", transId, MuleActionEnum.CONFIRMING));
        assertTrue(output.getOut().contains("stock confirm: reduce sku=C1 amount=3"));
        // Splitting on the marker and subtracting one counts its occurrences, e.g. one match gives
        // two pieces, so the confirm request must not run the try body again.
        assertEquals(1, output.getOut().split("stock try: freeze sku=C1").length - 1);
        assertNull(record(transId));
    }

    @Test
    void rpcDeleteRemovesTheRecordWithoutCancel(CapturedOutput output) {
        String transId = UUID.randomUUID().toString();
        assertEquals(200, stock("sku=C2&fail=false", transId, MuleActionEnum.TRYING));
        assertNotNull(record(transId));
        // DELETE must drop the stored record without running cancelStock.
        assertEquals(200, stock("sku=C2&fail=false", transId, MuleActionEnum.DELETE));
        assertNull(record(transId));
        assertFalse(output.getOut().contains("stock cancel: unfreeze sku=C2"));
    }

    @Test
    void rpcLocalIsElectedAndAnUnknownRoleRefused() {
        TransactionContext context = new TransactionContext();
        // RPC_LOCAL must elect the local handler, while a role value without a handler, here
        // MuleRoleEnum.DELETE, makes election throw.
        context.setRole(MuleRoleEnum.RPC_LOCAL.getCode());
        assertEquals(LocalTransactionHandlerServiceImpl.class,
                TransactionFactoryManageEnum.INSTANCE.getTransactionFactoryManage().electionTransactionHandler(context).getClass());
        context.setRole(MuleRoleEnum.DELETE.getCode());
        assertThrows(NotFindSuitableObjectException.class,
                () -> TransactionFactoryManageEnum.INSTANCE.getTransactionFactoryManage().electionTransactionHandler(context));
    }

    static String secondsAgo(int seconds) {
        // Formats a time shifted into the past; a negative argument gives a future time. For
        // example, secondsAgo(60) is one minute ago and secondsAgo(-60) is one minute ahead.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    /**
     * 崩溃遗留的事务记录：参与者为 StockService，confirm 为 reduce 时以 fail = true 调用，一直失败
     */
    MuleTransaction crashed(String sku, MuleActionEnum status, String confirmMethod, int createdSecondsAgo, int lockedSecondsAgo) {
        MuleTransaction transaction = new MuleTransaction(UUID.randomUUID().toString());
        transaction.setStatus(status.getCode());
        transaction.setCreateTime(secondsAgo(createdSecondsAgo));
        // The test for H5 expects a lastTime in the future to keep a record away from recovery.
        transaction.setLastTime(secondsAgo(lockedSecondsAgo));
        MuleParticipant participant = new MuleParticipant();
        participant.setTargetClass(StockService.class);
        participant.setConfirmMethod(confirmMethod);
        participant.setCancelMethod("cancelStock");
        // fail=true matters only when reduce is used as the confirm method: its body then throws
        // on every attempt, so that confirm can never succeed.
        participant.setArgs(new Object[]{sku, 4, true});
        participant.setParameterTypes(new Class<?>[]{String.class, int.class, boolean.class});
        participant.setParticipateCompensation(true);
        transaction.registerParticipant(participant);
        // Saved directly through the coordinator, with no service call involved, as if a crash had
        // left it behind.
        coordinator.save(transaction, null);
        return transaction;
    }

    @Test
    void selfHealingFinishesConfirmingAndCancelingRecords(CapturedOutput output) throws Exception {
        // H1 and H2 are old and unlocked, so they must be finished. H3 confirms through reduce
        // with fail=true and keeps failing. H4 was created just now and H5 is locked into the
        // future, so neither may be touched.
        MuleTransaction confirming = crashed("H1", MuleActionEnum.CONFIRMING, "confirmStock", 60, 60);
        MuleTransaction canceling = crashed("H2", MuleActionEnum.CANCELING, "confirmStock", 60, 60);
        MuleTransaction failing = crashed("H3", MuleActionEnum.CONFIRMING, "reduce", 60, 60);
        MuleTransaction young = crashed("H4", MuleActionEnum.CONFIRMING, "confirmStock", 0, 60);
        MuleTransaction locked = crashed("H5", MuleActionEnum.CONFIRMING, "confirmStock", 60, -60);
        await(() -> output.getOut().contains("stock confirm: reduce sku=H1 amount=4") && record(confirming.getTransId()) == null);
        await(() -> output.getOut().contains("stock cancel: unfreeze sku=H2 amount=4") && record(canceling.getTransId()) == null);
        // 每轮重试一次，达到 retry-max（2）后保留记录，不再执行
        await(() -> record(failing.getTransId()).getParticipants().get(0).getRetries() == 2);
        // After the retry count reaches 2, an extra wait proves that no third attempt follows:
        // exactly two try lines for H3.
        Thread.sleep(3000);
        assertEquals(2, output.getOut().split("stock try: freeze sku=H3").length - 1);
        assertNotNull(record(young.getTransId()));
        assertNotNull(record(locked.getTransId()));
        assertFalse(output.getOut().contains("sku=H4") || output.getOut().contains("sku=H5"));
    }

    @Test
    void selfHealingTakesTheCompensationOutcomeOfAfterTryingRecords(CapturedOutput output) throws Exception {
        // Three AFTER_TRYING records whose outcome comes from the compensation logs written below:
        // H6 gets CANCELING, H7 gets DELETE, and H8 gets none and must stay.
        MuleTransaction canceled = crashed("H6", MuleActionEnum.AFTER_TRYING, "confirmStock", 60, 60);
        MuleTransaction deleted = crashed("H7", MuleActionEnum.AFTER_TRYING, "confirmStock", 60, 60);
        MuleTransaction undecided = crashed("H8", MuleActionEnum.AFTER_TRYING, "confirmStock", 60, 60);
        // A second repository on the same config writes the compensation logs directly; it is
        // given a serializer and initialised before the first write.
        DBTransactionCoordinatorRepositoryServiceImpl repository = new DBTransactionCoordinatorRepositoryServiceImpl();
        repository.setSerializer(new KryoObjectSerializer());
        repository.initCoordinatorRepository(config);
        for (MuleTransactionCompensations compensations : List.of(
                new MuleTransactionCompensations(canceled.getTransId(), MuleActionEnum.CANCELING.getCode()),
                new MuleTransactionCompensations(deleted.getTransId(), MuleActionEnum.DELETE.getCode()))) {
            repository.saveCompensationsLog(compensations);
        }
        await(() -> output.getOut().contains("stock cancel: unfreeze sku=H6 amount=4") && record(canceled.getTransId()) == null);
        await(() -> record(deleted.getTransId()) == null);
        // H7 must vanish without any cancel output, and H8 must not be confirmed or cancelled.
        assertFalse(output.getOut().contains("sku=H7") || output.getOut().contains("sku=H8"));
        assertNotNull(record(undecided.getTransId()));
    }
}
