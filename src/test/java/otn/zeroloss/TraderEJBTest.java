/*
 * Tests the trader bean through its local view inside one embeddable container shared by every
 * test: start creates it once and stop closes it after the last test. Before each test,
 * delete("commit") empties both tables. Each test then compares select()'s lines with expected
 * lists built from counts and messageId.
 */
package otn.zeroloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TraderEJBTest {

    private static EJBContainer container;
    private static TraderEJBLocal trader;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the container is created, since the assertions below expect the server name
        // TestServer in buy messages and stored rows.
        System.setProperty("weblogic.Name", "TestServer");
        container = EJBContainer.createEJBContainer();
        trader = (TraderEJBLocal) container.getContext()
                .lookup("java:global/trader/TraderEJB!otn.zeroloss.TraderEJBLocal");
    }

    @AfterClass
    public static void stop() {
        container.close();
    }

    @Before
    public void empty() {
        trader.delete("commit");
    }

    /**
     * Builds the two header lines that select() returns around the rows; counts(0, 0) alone is the
     * whole expected output for empty tables.
     */
    private static List<String> counts(int orders, int messages) {
        return Arrays.asList("<br><b>trade_order: total: " + orders + "</b>",
                "<b>trade_message: total: " + messages + "</b>");
    }

    private static String messageId(String message) {
        // Takes the third space-separated token of a buy message, which the tests match against
        // the message_id in the stored order row.
        return message.split(" ")[2];
    }

    @Test
    public void buyCommitStoresOneRowInEachDatabase() {
        String message = trader.buy("ORCL", "12.50", "100", "0", "commit");
        assertTrue(message, message.contains("Trade:buy Symbol:ORCL Price:12.50 Quantity: 100 at TestServer"));
        assertEquals(Arrays.asList("<br><b>trade_order: total: 1</b>",
                "message_id:" + messageId(message) + " Symbol: ORCL Price: 12.50 Quantity: 100 Server name: TestServer",
                "<b>trade_message: total: 1</b>", "message" + message), trader.select());
    }

    @Test
    public void buyRollbackStoresNothing() {
        assertTrue(trader.buy("ORCL", "12.50", "100", "0", "rollback").contains("Symbol:ORCL"));
        assertEquals(counts(0, 0), trader.select());
    }

    // More failed calls than the pool holds connections: each must return its connection.
    @Test(timeout = 20000)
    public void buyWithNonNumericPriceThrowsStoresNothingAndFreesItsConnection() {
        for (int i = 0; i < 10; i++) {
            try {
                trader.buy("ORCL", "abc", "100", "0", "commit");
                // Reached only if buy returns normally; fail() throws an AssertionError, which the
                // EJBException catch below does not swallow.
                fail();
            } catch (EJBException expected) {
            }
        }
        assertEquals(counts(0, 0), trader.select());
    }

    @Test
    public void deleteReportsCountsAndEmptiesOnlyOnCommit() {
        trader.buy("ORCL", "12.50", "100", "0", "commit");
        String deleted = "trade_order: 1 records deleted, trade_message: 1 records deleted.";
        assertEquals(deleted, trader.delete("rollback"));
        // The rollback left both rows in place, so select still returns the two headers plus one
        // row per table, which is four lines.
        assertEquals(4, trader.select().size());
        assertEquals(deleted, trader.delete("commit"));
        assertEquals(counts(0, 0), trader.select());
    }

    @Test
    public void selectListsTheTenNewestRowsOfEachTable() {
        List<String> messages = new ArrayList<String>();
        for (int i = 0; i < 11; i++) {
            // Inserting at index 0 keeps the list newest-first, so after the loop messages.get(0)
            // is the S10 purchase.
            messages.add(0, trader.buy("S" + i, "1.00", "1", "0", "commit"));
        }
        List<String> expected = new ArrayList<String>(counts(11, 11));
        for (int i = 0; i < 10; i++) {
            String message = messages.get(i);
            // Inserting at 1 + i keeps order rows between the two headers, and i = 0 puts S10 at
            // index 1. Only ten of the eleven rows are expected, so S0 is left out.
            expected.add(1 + i, "message_id:" + messageId(message) + " Symbol: S" + (10 - i)
                    + " Price: 1.00 Quantity: 1 Server name: TestServer");
            expected.add("message" + message);
        }
        assertEquals(expected, trader.select());
    }
}
