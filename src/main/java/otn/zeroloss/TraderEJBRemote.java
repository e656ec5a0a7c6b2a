/*
 * Remote business view exposing the same buy, delete and select operations.
 */
package otn.zeroloss;

import javax.ejb.Remote;

@Remote
public interface TraderEJBRemote {

    String buy(String symbol, String price, String quantity, 
                String sleep, String completion);

    String delete(String completion);

    java.util.List<String> select();

}
