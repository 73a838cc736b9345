/*
 * Checks the shutdown order used by the singleton manager. Components with order 0, 1 and 2 close
 * in ascending order, and the component with order -1 closes last.
 */
package net.dralania.mule.tccTransaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dralania.mule.tccTransaction.service.MuleTccShutdownService;

import org.junit.jupiter.api.Test;

class MuleTccShutdownManageTest {

    @Test
    void lowerOrdersCloseFirstAndNegativeOrdersLast() {
        List<Integer> closed = new ArrayList<>();
        // Registering the components out of order shows that the sort comes from order() and not
        // from the order of insertion.
        for (int order : new int[]{-1, 2, 0, 1}) {
            MuleTccShutdownManage.getInstance().addComponents(new MuleTccShutdownService() {
                @Override
                public void shutdown() {
                    closed.add(order);
                    // Every shutdown throws, so all four entries reaching the list shows that one
                    // failure does not stop the rest.
                    throw new IllegalStateException("关闭失败不影响其他组件");
                }

                @Override
                public int order() {
                    return order;
                }
            });
        }
        MuleTccShutdownManage.getInstance().startShutdown();
        assertEquals(Arrays.asList(0, 1, 2, -1), closed);
    }
}
