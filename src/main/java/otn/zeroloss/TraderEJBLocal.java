/*
 * Local business view of the trade bean, for callers inside the same application.
 */
package otn.zeroloss;

import javax.ejb.Local;

@Local
public interface TraderEJBLocal {

    String buy(String symbol, String price, String quantity, 
                String sleep, String completion);

    String delete(String completion);

    java.util.List<String> select();
    
}
