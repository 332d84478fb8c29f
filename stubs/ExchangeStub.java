/*
 * Stand-in for the exchange's user API, which no longer exists; not the real exchange. It keeps
 * accounts, open orders and trades in memory and serves POST /api/user_api.php with the form fields
 * that Bitcoin24Implementation sends, answering JSON in the shapes it reads. JDK only.
 *
 * Start: java stubs/ExchangeStub.java PORT ACCOUNT...   each ACCOUNT user:key:eur:usd:btc
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExchangeStub {

  static final String PATH = "/api/user_api.php";
  static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

  static class Account {
    String key;
    Map<String, Double> fiat = new HashMap<>();
    double btc;
    List<String> trades = new ArrayList<>();
  }

  static class Order {
    long id;
    Account account;
    int type; // 1 buy, 2 sell
    double amount;
    double amountStart;
    double price;
    long date;
    String cur;

    String toJson(boolean withStart) {
      return "{\"id\": " + id + ", \"type\": " + type + ", \"amount\": " + amount
          + (withStart ? ", \"amount_start\": " + amountStart : "") + ", \"price\": " + price
          + ", \"date\": " + date + ", \"cur\": \"" + cur + "\"}";
    }
  }

  static final Map<String, Account> ACCOUNTS = new HashMap<>();
  static final List<Order> OPEN = new ArrayList<>();
  static long nextId = 1;

  public static void main(String[] args) throws IOException {
    for (String spec : Arrays.copyOfRange(args, 1, args.length)) {
      String[] f = spec.split(":");
      Account account = new Account();
      account.key = f[1];
      account.fiat.put("EUR", Double.parseDouble(f[2]));
      account.fiat.put("USD", Double.parseDouble(f[3]));
      account.btc = Double.parseDouble(f[4]);
      ACCOUNTS.put(f[0], account);
    }
    // no executor: one thread handles every request, so the state needs no locks
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", ExchangeStub::handle);
    server.start();
    System.out.println("listening on " + args[0]);
  }

  static void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String reply;
    if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals(PATH)) {
      status = 404;
      reply = "not found";
    }
    else {
      Map<String, String> form = new HashMap<>();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      for (String pair : body.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
      try {
        reply = call(form);
      }
      catch (RuntimeException e) {
        reply = error(3, "bad request: " + e.getClass().getSimpleName());
      }
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  static String error(int code, String message) {
    return "{\"error\": " + code + ", \"message\": \"" + message + "\"}";
  }

  static String call(Map<String, String> form) {
    Account account = ACCOUNTS.get(form.get("user"));
    if (account == null || !account.key.equals(form.get("key"))) {
      return error(1, "invalid user or key");
    }
    String api = String.valueOf(form.get("api"));
    switch (api) {
      case "get_balance":
        return "{\"eur\": " + account.fiat.get("EUR") + ", \"usd\": " + account.fiat.get("USD")
            + ", \"btc\": " + account.btc + ", \"btc_available\": " + (account.btc - held(account, 2, null)) + "}";
      case "get_addr":
        return "{\"address\": \"" + address(form.get("user")) + "\"}";
      case "buy_btc":
      case "sell_btc":
        return place(account, api.equals("buy_btc") ? 1 : 2, Double.parseDouble(form.get("amount")),
            Double.parseDouble(form.get("price")), form.get("cur"));
      case "open_orders":
        List<String> orders = new ArrayList<>();
        for (Order order : OPEN) {
          if (order.account == account) {
            orders.add(order.toJson(true));
          }
        }
        return "[" + String.join(", ", orders) + "]";
      case "trades_json":
        return "[" + String.join(", ", account.trades) + "]";
      case "cancel_order":
        long id = Long.parseLong(form.get("id"));
        if (OPEN.removeIf(order -> order.id == id && order.account == account)) {
          return "{\"error\": 0}";
        }
        return error(4, "no open order " + id);
      default:
        return error(2, "unknown api");
    }
  }

  /** What the account's open orders of this type hold: btc for sells, fiat in cur for buys. */
  static double held(Account account, int type, String cur) {
    double sum = 0;
    for (Order order : OPEN) {
      if (order.account == account && order.type == type && (type == 2 || order.cur.equals(cur))) {
        sum += (type == 2) ? order.amount : order.amount * order.price;
      }
    }
    return sum;
  }

  static String place(Account account, int type, double amount, double price, String cur) {
    if (!account.fiat.containsKey(cur) || !(amount > 0 && price > 0)) {
      return error(5, "invalid order");
    }
    boolean covered = (type == 1)
        ? amount * price <= account.fiat.get(cur) - held(account, 1, cur)
        : amount <= account.btc - held(account, 2, null);
    if (!covered) {
      return error(6, "insufficient funds");
    }
    Order order = new Order();
    order.id = nextId++;
    order.account = account;
    order.type = type;
    order.amount = amount;
    order.amountStart = amount;
    order.price = price;
    order.date = System.currentTimeMillis() / 1000L;
    order.cur = cur;

    // resting orders of the other side in this currency whose price crosses: best price, then oldest
    List<Order> book = new ArrayList<>();
    for (Order resting : OPEN) {
      if (resting.type != type && resting.cur.equals(cur) && (type == 1 ? resting.price <= price : resting.price >= price)) {
        book.add(resting);
      }
    }
    Comparator<Order> byPrice = Comparator.comparingDouble(resting -> resting.price);
    book.sort((type == 1 ? byPrice : byPrice.reversed()).thenComparingLong(resting -> resting.id));
    for (Order resting : book) {
      if (order.amount == 0) {
        break;
      }
      double filled = Math.min(order.amount, resting.amount);
      Order buy = (type == 1) ? order : resting;
      Order sell = (type == 1) ? resting : order;
      buy.account.btc += filled;
      buy.account.fiat.merge(cur, -filled * resting.price, Double::sum);
      sell.account.btc -= filled;
      sell.account.fiat.merge(cur, filled * resting.price, Double::sum);
      long tid = nextId++;
      buy.account.trades.add(trade(tid, "buy", filled, resting.price, order.date, cur));
      sell.account.trades.add(trade(tid, "sell", filled, resting.price, order.date, cur));
      order.amount -= filled;
      resting.amount -= filled;
      if (resting.amount == 0) {
        OPEN.remove(resting);
      }
    }
    if (order.amount > 0) {
      OPEN.add(order);
    }
    return order.toJson(false);
  }

  static String trade(long tid, String type, double amount, double price, long date, String cur) {
    return "{\"tid\": " + tid + ", \"type\": \"" + type + "\", \"amount\": " + amount + ", \"price\": " + price
        + ", \"date\": " + date + ", \"cur\": \"" + cur + "\"}";
  }

  /** Base58Check, version byte 0, over the first 20 bytes of SHA-256 of the user name. */
  static String address(String user) {
    try {
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      byte[] payload = new byte[25];
      System.arraycopy(sha256.digest(user.getBytes(StandardCharsets.UTF_8)), 0, payload, 1, 20);
      byte[] check = sha256.digest(sha256.digest(Arrays.copyOf(payload, 21)));
      System.arraycopy(check, 0, payload, 21, 4);
      StringBuilder sb = new StringBuilder();
      for (BigInteger n = new BigInteger(1, payload); n.signum() > 0; n = n.divide(BigInteger.valueOf(58))) {
        sb.append(BASE58.charAt(n.mod(BigInteger.valueOf(58)).intValue()));
      }
      for (int i = 0; i < payload.length && payload[i] == 0; i++) {
        sb.append('1');
      }
      return sb.reverse().toString();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
