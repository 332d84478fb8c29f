/*
 * Starts one separate JVM serving the exchange API on a free loopback port, points the client at
 * it through the bitcoin24.url system property, and checks balances, addresses, order placement
 * and matching, open orders, cancelling, error handling and Example through
 * Bitcoin24Implementation. The server's accounts, orders and trades persist across all tests of
 * the class, since the process is started once in startStub and destroyed in stopStub.
 */
package com.galreto.jbitcoin24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each call against the exchange's stand-in, stubs/ExchangeStub.java, started on a free port.
 * Each test uses accounts of its own, so the order of the tests does not matter.
 */
public class Bitcoin24ImplementationTest {

  /**
   * The server process shared by all tests; it is created in startStub and destroyed in stopStub.
   */
  private static Process stub;
  private static int port;

  @BeforeClass
  public static void startStub() throws Exception {
    // Binding port 0 lets the system choose a free port; the socket is closed again so the child
    // process can bind that number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Each account argument is user:key:eur:usd:btc, so "seller:ks:0:0:5" gives seller 5 btc and
    // no fiat; merging stderr into stdout makes a startup error appear as the line read below.
    stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ExchangeStub.java", Integer.toString(port),
        "::100:200:3", "carol:kc:10:20:3", "seller:ks:0:0:5", "buyer:kb:1000:0:0", "maker:km:0:0:5", "taker:kt:0:1000:0",
        "dave:kd:0:0:1").redirectErrorStream(true).start();
    // The server prints this line only after its HTTP server has started, so waiting for it keeps
    // the tests from connecting too early.
    String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    assertEquals("listening on " + port, line);
    // Set only after the server is up; non2xxAnswerFailsWithStatusLine relies on the client
    // reading this property when it is constructed.
    System.setProperty("bitcoin24.url", "http://127.0.0.1:" + port + "/api/user_api.php");
  }

  @AfterClass
  public static void stopStub() {
    stub.destroy();
  }

  @Test
  public void accountBalance() {
    AccountBalance balance = new Bitcoin24Implementation("carol", "kc").getAccountBalance();
    assertEquals(10, balance.getEur(), 0);
    assertEquals(20, balance.getUsd(), 0);
    assertEquals(3, balance.getBtc(), 0);
    // Carol has no open sell orders, so all 3 btc are available.
    assertEquals(3, balance.getBtcAvailable(), 0);
  }

  @Test
  public void bitcoinAddress() {
    String carol = new Bitcoin24Implementation("carol", "kc").getBitcoinAddress();
    assertTrue(carol, carol.startsWith("1"));
    assertNotEquals(carol, new Bitcoin24Implementation("seller", "ks").getBitcoinAddress());
  }

  @Test
  public void buyAndSellCross() {
    Bitcoin24Interface seller = new Bitcoin24Implementation("seller", "ks");
    Bitcoin24Interface buyer = new Bitcoin24Implementation("buyer", "kb");

    // No buy order rests in EUR yet, so the sell stays open with its full amount of 2.
    Order sell = seller.placeSellOrder(2, 100, Bitcoin24Interface.CURRENCY_EUR);
    assertEquals(Bitcoin24Interface.TYPE_SELL, sell.getType());
    assertEquals(2, sell.getAmount(), 0);
    // The buy at 110 crosses the sell resting at 100 and fills completely, so the returned order
    // shows 0 still open but keeps the placed price of 110.
    Order buy = buyer.placeBuyOrder(1, 110, Bitcoin24Interface.CURRENCY_EUR);
    assertEquals(Bitcoin24Interface.TYPE_BUY, buy.getType());
    assertEquals(0, buy.getAmount(), 0);
    assertEquals(110, buy.getPrice(), 0);
    assertEquals(Bitcoin24Interface.CURRENCY_EUR, buy.getCurrency());
    assertTrue(Math.abs(buy.getDate().getTime() - System.currentTimeMillis()) < 60000);

    // Copied into a list only to index it; each of these accounts has exactly one trade at this
    // point.
    Order sold = new ArrayList<Order>(seller.getTrades()).get(0);
    Order bought = new ArrayList<Order>(buyer.getTrades()).get(0);
    assertEquals(Bitcoin24Interface.TYPE_SELL, sold.getType());
    assertEquals(Bitcoin24Interface.TYPE_BUY, bought.getType());
    assertEquals(sold.getId(), bought.getId());
    assertEquals(1, bought.getAmount(), 0);
    // The trade executes at the resting sell's price, 100, not the buy's 110.
    assertEquals(100, bought.getPrice(), 0);

    // Seller: 0 EUR + 1 × 100 = 100 and 5 − 1 = 4 btc; buyer: 1000 − 100 = 900 EUR and 0 + 1 = 1
    // btc.
    assertEquals(100, seller.getAccountBalance().getEur(), 0);
    assertEquals(4, seller.getAccountBalance().getBtc(), 0);
    assertEquals(900, buyer.getAccountBalance().getEur(), 0);
    assertEquals(1, buyer.getAccountBalance().getBtc(), 0);
  }

  @Test
  public void openOrdersShowPartialFill() {
    Bitcoin24Interface maker = new Bitcoin24Implementation("maker", "km");
    Order sell = maker.placeSellOrder(2, 100, Bitcoin24Interface.CURRENCY_USD);
    // The taker's 0.5 fills against the maker's sell of 2, leaving 1.5 of it open.
    new Bitcoin24Implementation("taker", "kt").placeBuyOrder(0.5, 100, Bitcoin24Interface.CURRENCY_USD);

    List<Order> open = new ArrayList<Order>(maker.getOpenOrders());
    assertEquals(1, open.size());
    assertEquals(sell.getId(), open.get(0).getId());
    assertEquals(Bitcoin24Interface.TYPE_SELL, open.get(0).getType());
    assertEquals(1.5, open.get(0).getAmount(), 0);
    assertEquals(2, open.get(0).getAmountStart(), 0);
    assertEquals(Bitcoin24Interface.CURRENCY_USD, open.get(0).getCurrency());
    // 4.5 btc left, 1.5 of them held by the open sell
    assertEquals(3, maker.getAccountBalance().getBtcAvailable(), 0);
  }

  @Test
  public void cancelOrder() {
    Bitcoin24Interface dave = new Bitcoin24Implementation("dave", "kd");
    // Dave holds exactly 1 btc, so this sell is covered, and with no USD buy at 1000 or more in
    // the book it stays open.
    long id = dave.placeSellOrder(1, 1000, Bitcoin24Interface.CURRENCY_USD).getId();
    assertTrue(dave.cancelOrder(id));
    // The order was removed by the first cancel, so cancelling the same id again reports false.
    assertFalse(dave.cancelOrder(id));
    assertTrue(dave.getOpenOrders().isEmpty());
  }

  @Test
  public void wrongKeyFails() {
    // Only the key is wrong; the test requires the client to turn the refusal into a
    // RuntimeException.
    assertThrows(RuntimeException.class, () -> new Bitcoin24Implementation("carol", "wrong").getAccountBalance());
  }

  @Test
  public void non2xxAnswerFailsWithStatusLine() {
    String url = System.getProperty("bitcoin24.url");
    // The bad URL is in force only while the client is constructed and is restored before the
    // call, so other tests keep the working URL while this client uses the bad path.
    System.setProperty("bitcoin24.url", "http://127.0.0.1:" + port + "/missing");
    Bitcoin24Interface client = new Bitcoin24Implementation("carol", "kc");
    System.setProperty("bitcoin24.url", url);

    RuntimeException e = assertThrows(RuntimeException.class, () -> client.getBitcoinAddress());
    // The server answers 404 for any path other than the API path, and the client's message must
    // include that status line.
    assertTrue(e.getMessage(), e.getMessage().contains("statusLine = HTTP/1.1 404 Not Found"));
  }

  @Test
  public void examplePrintsBalanceAndAddress() {
    // Example's credentials are empty strings: the stand-in was started with such an account
    PrintStream out = System.out;
    // System.out is swapped to capture what Example prints; the finally block restores it even if
    // main throws.
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      Example.main(new String[0]);
    }
    finally {
      System.setOut(out);
    }
    // 100.0 matches the eur field of the first account spec passed at startup.
    assertTrue(printed.toString(), printed.toString().contains("Eur = 100.0"));
    // Addresses from this server begin with "1", as bitcoinAddress also checks.
    assertTrue(printed.toString(), printed.toString().contains("Bitcoin address = 1"));
  }
}
