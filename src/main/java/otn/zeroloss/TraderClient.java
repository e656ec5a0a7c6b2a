/*
 * Checks the arguments against the three accepted forms before any container starts, so a bad call
 * only prints the usage line. A valid call then looks up the bean and prints its result.
 */
package otn.zeroloss;

import javax.ejb.embeddable.EJBContainer;

/**
 * Start: boots the embeddable container, runs the one operation the arguments name through the
 * remote view, prints what the bean returns and closes the container.
 */
public class TraderClient {

    public static void main(String[] args) throws Exception {
        String op = args.length > 0 ? args[0] : "";
        // Because && binds tighter than ||, each operation is paired with its own exact argument
        // count, so "delete" with three arguments prints usage.
        if (!(op.equals("buy") && args.length == 6 || op.equals("delete") && args.length == 2
                || op.equals("select") && args.length == 1)) {
            System.out.println("usage: buy SYMBOL PRICE QUANTITY SLEEP COMPLETION | delete COMPLETION | select");
            return;
        }
        EJBContainer container = EJBContainer.createEJBContainer();
        try {
            TraderEJBRemote trader = (TraderEJBRemote) container.getContext()
                    .lookup("java:global/trader/TraderEJB!otn.zeroloss.TraderEJBRemote");
            if (op.equals("buy")) {
                System.out.println(trader.buy(args[1], args[2], args[3], args[4], args[5]));
            } else if (op.equals("delete")) {
                System.out.println(trader.delete(args[1]));
            } else {
                for (String line : trader.select()) {
                    System.out.println(line);
                }
            }
        } finally {
            // Runs even when the lookup or the bean call throws, so the container is closed on
            // every path after it is created.
            container.close();
        }
    }
}
