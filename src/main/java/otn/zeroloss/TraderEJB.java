/*
 * A stateless session bean that records, clears and lists trades across two data sources, each
 * call running in one container-managed transaction. buy takes a sequence number from the first
 * database and inserts an order row there. It then waits inside that database and inserts a
 * matching message row in the second database under the same id and diagnostic context id. delete
 * empties both tables, and select reports counts and the newest rows as HTML-tagged strings.
 * Passing "rollback" as completion marks the transaction rollback-only, so the container undoes
 * the work in both databases, and any exception closes open connections and is rethrown as an
 * unchecked IllegalStateException.
 */
package otn.zeroloss;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

import weblogic.diagnostics.context.DiagnosticContextHelper;

@Stateless (mappedName="otn.zeroloss.Trader")

public class TraderEJB implements TraderEJBRemote, TraderEJBLocal {
    // Holds trade_order and the trade_seq sequence.
    @Resource (name="jdbc/OracleDS")
    private DataSource ds1;
    
    // Holds trade_message.
    @Resource (name="jdbc/OracleDS2")
    private DataSource ds2;
    
    // Used only to mark the current container transaction rollback-only.
    @Resource 
    private SessionContext ctx;
    
    // Set by buy and read back within the same call; delete and select never touch these fields.
    int message_id;
    String message;
    
    // write data into 2 different DBs within one container-managed transaction
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public String buy(String symbol, String price, String quantity, 
                        String sleep, String completion) {     
        
        // The placeholder order (id, context id, symbol, price, quantity, timestamp, server) must
        // match the setters below.
        String sql_buy =  
                "insert into trade_order " +
                "(message_id, context_id, symbol, price, quantity, trade_date_time, server_name) " +
                "values (?, ?, ?, ?, ?, ?, ?)";
        
        String sql_seq = 
                "select trade_seq.nextval from dual";
        
        String sql_message =
                "insert into trade_message " +
                "(message_id, context_id, message) " +
                "values (?, ?, ?)";
                    
        // One Date feeds both the timestamp column and the formatted text in the message, so both
        // record the same instant; the pattern gives day name, day, month, year and time to
        // milliseconds in US English.
        java.util.Date trade_date = new java.util.Date();     
        SimpleDateFormat sdf =
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss:SSS", Locale.US);
        String current_date_time = sdf.format(trade_date);
        
        Connection con1 = null;
        Connection con2 = null;
        try {
            
            // The WebLogic server name and WLDF context id are stored in both tables so rows can
            // be tied to the server and request that wrote them.
            String server_name = System.getProperty("weblogic.Name");
            String contextId = DiagnosticContextHelper.getContextId();
                  
            con1 = ds1.getConnection();                    

            // get sequence
            Statement stmt1 = con1.createStatement();         
            ResultSet rs = stmt1.executeQuery(sql_seq);
            rs.next();
            // This id keys the rows in both tables, which is how an order row and its message row
            // are paired.
            message_id = rs.getInt(1);
            
            System.out.println("message id:" + message_id);
            System.out.println("WLDF Context id:" + contextId);
            
            System.out.println(symbol);
            System.out.println(price);
            System.out.println(quantity);
            
            // insert trade_order table
            PreparedStatement pstmt1 = con1.prepareStatement(sql_buy);
            pstmt1.setInt(1, message_id);
            pstmt1.setString(2, contextId);
            pstmt1.setString(3, symbol);
            // A BigDecimal keeps the exact decimal, so "10.50" stays 10.50; a non-numeric price,
            // quantity or sleep throws NumberFormatException, which the catch below wraps.
            pstmt1.setBigDecimal(4, new BigDecimal(price));
            pstmt1.setInt(5, Integer.parseInt(quantity));
            pstmt1.setTimestamp(6, new Timestamp(trade_date.getTime()));
            pstmt1.setString(7, server_name);            
            pstmt1.execute();
            
            // sleep in the database for the given number of seconds
            CallableStatement callableStatement = 
                con1.prepareCall("{? = call sleep_wait(?)}");
            callableStatement.registerOutParameter(1, java.sql.Types.INTEGER);
            // The wait runs after the order insert and before the second connection is opened, so
            // the first database already holds uncommitted work while the call waits.
            callableStatement.setInt(2,Integer.parseInt(sleep));     
            System.out.println("Sleep " + sleep + " seconds");
            callableStatement.execute();
            
            // Both connections are enlisted in the same container transaction, so the commit or
            // rollback covers both databases.
            con2 = ds2.getConnection();

            // message 
            message = "Message id: " + message_id + " Context Id: " +
                        contextId + " Trade:buy " + "Symbol:" + symbol + 
                        " Price:" + price + " Quantity: "+ quantity + 
                        " at " + server_name + " " + current_date_time;
            
            // insert trade_message table
            PreparedStatement pstmt2 = con2.prepareStatement(sql_message);
            pstmt2.setInt(1, message_id);
            pstmt2.setString(2, contextId);
            pstmt2.setString(3, message);
            pstmt2.execute();
            
            // Closing returns the connections to the pool; the writes are committed or rolled back
            // by the container when the method returns, not here.
            con1.close();
            con2.close();

            // rollback
            if (completion.equals("rollback")){
                System.out.println("SetRollbackOnly()");
                ctx.setRollbackOnly();
            }
            
            // The same text that was stored in trade_message.
            return message;
        } catch(Exception ex) {
            System.out.println(ex);
            // Either connection may still be null if the failure came before it was obtained;
            // close skips nulls.
            close(con1);
            close(con2);
            throw new IllegalStateException(ex);
        }
    }    
   
    // delete data from 2 different DBs
    @TransactionAttribute(TransactionAttributeType.REQUIRED)    
    public String delete(String completion) {    
    
        // Neither statement has a where clause, so every row in both tables is removed.
        String sql_del_order  = "delete from trade_order";
        String sql_del_message = "delete from trade_message"; 

        Connection con1 = null;
        Connection con2 = null;
        try {
            con1 = ds1.getConnection();
            Statement stmt1 = con1.createStatement();
            int cnt1 = stmt1.executeUpdate(sql_del_order);

            con2 = ds2.getConnection();
            Statement stmt2 = con2.createStatement();
            int cnt2 = stmt2.executeUpdate(sql_del_message);
            
            con1.close();
            con2.close();

            // rollback
            if (completion.equals("rollback")){
                System.out.println("SetRollbackOnly()");
                ctx.setRollbackOnly();
            }
            // The counts come from executeUpdate and are reported even when a rollback was
            // requested, so they can describe deletions the container later undoes.
            return "trade_order: " + cnt1 + " records deleted, " +
                   "trade_message: " + cnt2 + " records deleted.";
        } catch(Exception ex) {
            close(con1);
            close(con2);
            throw new IllegalStateException(ex);
        }
    } 
    
    // select data from 2 different DBs
    @TransactionAttribute(TransactionAttributeType.REQUIRED)    
    public List<String> select() {    
        
        // Ordering by descending message_id makes the ten rows kept below the most recent ones.
        String sql_sel_order  =
                "select message_id, symbol, price, quantity, server_name " +
                "from trade_order order by message_id desc";
        
        String sql_sel_order_count  =
                "select count(*) from trade_order";
        
        String sql_sel_message =
                "select message_id, message " +
                "from trade_message order by message_id desc";
        
        String sql_sel_message_count =
                "select count(*) from trade_message";
        
        List<String> ar = new ArrayList<String>();

        Connection con1 = null;
        Connection con2 = null;
        try {
            con1 = ds1.getConnection();
            Statement stmt1 = con1.createStatement();
            ResultSet rs1 = stmt1.executeQuery(sql_sel_order_count);
            rs1.next();
            // get count of trade_order
            ar.add("<br><b>trade_order: total: " + rs1.getInt(1) + "</b>");
            // Running a new query on stmt1 closes rs1, which is already read.
            ResultSet rs11 = stmt1.executeQuery(sql_sel_order);
            int rownum = 0;
            // rownum is tested before next(), so an eleventh row is never fetched.
            while (rownum < 10 && rs11.next()) {

                ar.add("message_id:" + rs11.getInt(1) +
                              " Symbol: " + rs11.getString(2) +
                              " Price: " + rs11.getString(3) +
                              " Quantity: " + rs11.getInt(4) + 
                              " Server name: " + rs11.getString(5));
                rownum++;
            }

            con2 = ds2.getConnection();
            Statement stmt2 = con2.createStatement();
            ResultSet rs2 = stmt2.executeQuery(sql_sel_message_count);
            rs2.next();
            // get count of trade_message
            ar.add("<b>trade_message: total: " + rs2.getInt(1) + "</b>");
            ResultSet rs21 = stmt2.executeQuery(sql_sel_message);
            rownum = 0;
            while (rownum < 10 && rs21.next()) {
                // Only the message text is shown, appended directly after "message" with no
                // separator.
                ar.add("message" + rs21.getString(2));
                rownum++;
            }            
            
            // Closed before returning; the list already holds plain strings, so no result set is
            // needed afterwards.
            con1.close();
            con2.close();
            
            return ar;
        } catch(Exception ex){
            close(con1);
            close(con2);
            throw new IllegalStateException(ex);
        }
    }    

    // Returns a connection to the pool on the error path; the exception being thrown is the one
    // reported, so a failing close is only printed.
    private static void close(Connection con) {
        // Skips connections that were never obtained because an earlier step failed.
        if (con != null) {
            try {
                con.close();
            } catch (SQLException ex) {
                System.out.println(ex);
            }
        }
    }
}
