/*
 * Implements Bitcoin24Interface by sending one HTTP POST per call to a single API endpoint. Every
 * method builds URL-encoded form fields: the stored user and key, an "api" action name, and
 * sometimes order data. It sends them through the pooled client from HttpClientUtils and rejects
 * non-2xx statuses. It then reads the whole body with ConversionUtils and maps the JSON onto
 * AccountBalance, Order or a plain value. The only state is the credentials and endpoint URL fixed
 * at construction. Any failure, whether network, status or a missing JSON key, reaches the caller
 * as a RuntimeException.
 */
package com.galreto.jbitcoin24;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class Bitcoin24Implementation implements Bitcoin24Interface {

  /**
   * Constructor.
   * 
   * @param user
   *          user
   * @param key
   *          key
   */
  public Bitcoin24Implementation(String user, String key) {

    this.user = user;
    this.key = key;
  }

  /**
   * Sent unchanged as the "user" and "key" form fields on every request; nothing here checks them
   * for null or emptiness.
   */
  private String user;
  private String key;
  /**
   * A field initializer, so the system property is read when each instance is built; changing the
   * property afterwards does not affect existing instances.
   */
  private String url = System.getProperty("bitcoin24.url", "https://bitcoin-24.com/api/user_api.php");

  /**
   * Success is judged only by the "error" field of the JSON reply, not by the HTTP status alone.
   */
  @Override
  public boolean cancelOrder(long id) {

    // Kept outside the try so the finally block can close it; it stays null if the call fails
    // before the body is opened.
    InputStream is = null;

    try {

      HttpPost httpPost = new HttpPost(url);

      List<NameValuePair> parameters = new ArrayList<NameValuePair>();
      parameters.add(new BasicNameValuePair("user", user));
      parameters.add(new BasicNameValuePair("key", key));
      parameters.add(new BasicNameValuePair("api", "cancel_order"));
      // The order ID travels as its decimal text, e.g. 42 becomes "42".
      parameters.add(new BasicNameValuePair("id", Long.toString(id)));

      httpPost.setEntity(new UrlEncodedFormEntity(parameters));

      // Executes first and validates second, so a non-2xx reply throws before any JSON parsing is
      // attempted.
      HttpResponse response = HttpClientUtils.getDefaultHttpClient().execute(httpPost);
      HttpClientUtils.validateResponse(response);

      HttpEntity httpEntity = response.getEntity();
      is = httpEntity.getContent();
      // ConversionUtils reads the body to the end and closes the stream itself, so the close in
      // finally is a second close.
      JSONObject jsonObject = new JSONObject(ConversionUtils.toString(is));

      // Only an error value of exactly 0 counts as cancelled, so 1 returns false. A reply without
      // an "error" key makes getInt throw, which surfaces as a RuntimeException rather than false.
      boolean succeed = (jsonObject.getInt("error") == 0);

      return succeed;
    }
    catch (Throwable t) {
      // Catching Throwable wraps everything, including the RuntimeException from validateResponse,
      // so callers see one more level of cause.
      throw new RuntimeException(t);
    }
    finally {
      // If the request failed before the content was opened, is is null; the resulting
      // NullPointerException from close is swallowed by the empty catch, leaving the original
      // exception to propagate.
      try {
        is.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Makes a "get_balance" call; all four keys must be present as numbers, or getDouble throws and
   * no partial balance is returned.
   */
  @Override
  public AccountBalance getAccountBalance() {

    InputStream is = null;

    try {

      HttpPost httpPost = new HttpPost(url);

      List<NameValuePair> parameters = new ArrayList<NameValuePair>();
      parameters.add(new BasicNameValuePair("user", user));
      parameters.add(new BasicNameValuePair("key", key));
      parameters.add(new BasicNameValuePair("api", "get_balance"));

      httpPost.setEntity(new UrlEncodedFormEntity(parameters));

      HttpResponse response = HttpClientUtils.getDefaultHttpClient().execute(httpPost);
      HttpClientUtils.validateResponse(response);

      HttpEntity httpEntity = response.getEntity();
      is = httpEntity.getContent();
      JSONObject jsonObject = new JSONObject(ConversionUtils.toString(is));

      AccountBalance accountBalance = new AccountBalance();
      accountBalance.setEur(jsonObject.getDouble("eur"));
      accountBalance.setUsd(jsonObject.getDouble("usd"));
      accountBalance.setBtc(jsonObject.getDouble("btc"));
      accountBalance.setBtcAvailable(jsonObject.getDouble("btc_available"));

      return accountBalance;
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
    finally {
      try {
        is.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Makes a "get_addr" call and returns the "address" string exactly as the server sent it.
   */
  @Override
  public String getBitcoinAddress() {

    InputStream is = null;

    try {

      HttpPost httpPost = new HttpPost(url);

      List<NameValuePair> parameters = new ArrayList<NameValuePair>();
      parameters.add(new BasicNameValuePair("user", user));
      parameters.add(new BasicNameValuePair("key", key));
      parameters.add(new BasicNameValuePair("api", "get_addr"));

      httpPost.setEntity(new UrlEncodedFormEntity(parameters));

      HttpResponse response = HttpClientUtils.getDefaultHttpClient().execute(httpPost);
      HttpClientUtils.validateResponse(response);

      HttpEntity httpEntity = response.getEntity();
      is = httpEntity.getContent();
      JSONObject jsonObject = new JSONObject(ConversionUtils.toString(is));

      String address = jsonObject.getString("address");

      return address;
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
    finally {
      try {
        is.close();
      }
      catch (Exception e) {
      }
    }

  }

  /**
   * Makes an "open_orders" call; the reply must be a top-level JSON array, so an object body, such
   * as an error reply, fails in the JSONArray constructor.
   */
  @Override
  public Collection<Order> getOpenOrders() {

    InputStream is = null;

    try {

      HttpPost httpPost = new HttpPost(url);

      List<NameValuePair> parameters = new ArrayList<NameValuePair>();
      parameters.add(new BasicNameValuePair("user", user));
      parameters.add(new BasicNameValuePair("key", key));
      parameters.add(new BasicNameValuePair("api", "open_orders"));

      httpPost.setEntity(new UrlEncodedFormEntity(parameters));

      HttpResponse response = HttpClientUtils.getDefaultHttpClient().execute(httpPost);
      HttpClientUtils.validateResponse(response);

      HttpEntity httpEntity = response.getEntity();
      is = httpEntity.getContent();
      JSONArray jsonArray = new JSONArray(ConversionUtils.toString(is));

      // Keeps server order; an empty array yields an empty collection, not null.
      Collection<Order> openOrders = new ArrayList<Order>();

      for (int i = 0; i < jsonArray.length(); i++) {

        JSONObject jsonObject = jsonArray.getJSONObject(i);

        Order openOrder = new Order();
        openOrder.setId(jsonObject.getLong("id"));
        // Numeric type 1 maps to TYPE_BUY, and every other number, e.g. 0 or 2, maps to TYPE_SELL.
        openOrder.setType((jsonObject.getInt("type") == 1) ? TYPE_BUY : TYPE_SELL);
        openOrder.setAmount(jsonObject.getDouble("amount"));
        // Open orders are the only mapping here that sets amountStart.
        openOrder.setAmountStart(jsonObject.getDouble("amount_start"));
        openOrder.setPrice(jsonObject.getDouble("price"));
        // The server date is in seconds and Date wants milliseconds, e.g. 1000000 becomes
        // 1000000000 ms.
        openOrder.setDate(new Date(jsonObject.getLong("date") * 1000L));
        openOrder.setCurrency(jsonObject.getString("cur"));

        openOrders.add(openOrder);
      }

      return openOrders;

    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
    finally {
      try {
        is.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Makes a "trades_json" call; trades reuse Order, but their ID comes from "tid" and their type
   * is text rather than a number.
   */
  @Override
  public Collection<Order> getTrades() {

    InputStream is = null;

    try {

      HttpPost httpPost = new HttpPost(url);

      List<NameValuePair> parameters = new ArrayList<NameValuePair>();
      parameters.add(new BasicNameValuePair("user", user));
      parameters.add(new BasicNameValuePair("key", key));
      parameters.add(new BasicNameValuePair("api", "trades_json"));

      httpPost.setEntity(new UrlEncodedFormEntity(parameters));

      HttpResponse response = HttpClientUtils.getDefaultHttpClient().execute(httpPost);
      HttpClientUtils.validateResponse(response);

      HttpEntity httpEntity = response.getEntity();
      is = httpEntity.getContent();
      JSONArray jsonArray = new JSONArray(ConversionUtils.toString(is));

      Collection<Order> trades = new ArrayList<Order>();

      for (int i = 0; i < jsonArray.length(); i++) {

        JSONObject jsonObject = jsonArray.getJSONObject(i);

        Order order = new Order();
        order.setId(jsonObject.getLong("tid"));
        // Compares against "buy" ignoring case, so "BUY" and "Buy" give TYPE_BUY, while any other
        // text, or a missing key (which throws first), does not.
        order.setType(StringUtils.equalsIgnoreCase(jsonObject.getString("type"), "buy") ? TYPE_BUY : TYPE_SELL);
        order.setAmount(jsonObject.getDouble("amount"));
        order.setPrice(jsonObject.getDouble("price"));
        order.setDate(new Date(jsonObject.getLong("date") * 1000L));
        order.setCurrency(jsonObject.getString("cur"));

        trades.add(order);
      }

      return trades;

    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
    finally {
      try {
        is.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Makes a "buy_btc" call and builds the returned Order from the server's reply, not from the
   * arguments passed in.
   */
  @Override
  public Order placeBuyOrder(double amount, double price, String currency) {

    InputStream is = null;

    try {

      HttpPost httpPost = new HttpPost(url);

      List<NameValuePair> parameters = new ArrayList<NameValuePair>();
      parameters.add(new BasicNameValuePair("user", user));
      parameters.add(new BasicNameValuePair("key", key));
      parameters.add(new BasicNameValuePair("api", "buy_btc"));
      // Double.toString switches to scientific notation below 0.001, so an amount of 0.0005 is
      // sent as "5.0E-4".
      parameters.add(new BasicNameValuePair("amount", Double.toString(amount)));
      parameters.add(new BasicNameValuePair("price", Double.toString(price)));
      // Sent as given; the interface constants CURRENCY_USD and CURRENCY_EUR are the values it
      // provides.
      parameters.add(new BasicNameValuePair("cur", currency));

      httpPost.setEntity(new UrlEncodedFormEntity(parameters));

      HttpResponse response = HttpClientUtils.getDefaultHttpClient().execute(httpPost);
      HttpClientUtils.validateResponse(response);

      HttpEntity httpEntity = response.getEntity();
      is = httpEntity.getContent();
      JSONObject jsonObject = new JSONObject(ConversionUtils.toString(is));

      Order buyOrder = new Order();
      buyOrder.setId(jsonObject.getLong("id"));
      // The type is read from the reply, so a server answer with a type other than 1 gives a SELL
      // order even here.
      buyOrder.setType((jsonObject.getInt("type") == 1) ? TYPE_BUY : TYPE_SELL);
      buyOrder.setAmount(jsonObject.getDouble("amount"));
      buyOrder.setPrice(jsonObject.getDouble("price"));
      buyOrder.setDate(new Date(jsonObject.getLong("date") * 1000L));
      buyOrder.setCurrency(jsonObject.getString("cur"));

      return buyOrder;
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
    finally {
      try {
        is.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Mirrors placeBuyOrder step for step, but with the "sell_btc" action.
   */
  @Override
  public Order placeSellOrder(double amount, double price, String currency) {

    InputStream is = null;

    try {

      HttpPost httpPost = new HttpPost(url);

      List<NameValuePair> parameters = new ArrayList<NameValuePair>();
      parameters.add(new BasicNameValuePair("user", user));
      parameters.add(new BasicNameValuePair("key", key));
      parameters.add(new BasicNameValuePair("api", "sell_btc"));
      parameters.add(new BasicNameValuePair("amount", Double.toString(amount)));
      parameters.add(new BasicNameValuePair("price", Double.toString(price)));
      parameters.add(new BasicNameValuePair("cur", currency));

      httpPost.setEntity(new UrlEncodedFormEntity(parameters));

      HttpResponse response = HttpClientUtils.getDefaultHttpClient().execute(httpPost);
      HttpClientUtils.validateResponse(response);

      HttpEntity httpEntity = response.getEntity();
      is = httpEntity.getContent();
      JSONObject jsonObject = new JSONObject(ConversionUtils.toString(is));

      Order sellOrder = new Order();
      sellOrder.setId(jsonObject.getLong("id"));
      // The same 1-means-BUY rule applies, so the returned type reflects what the server reports.
      sellOrder.setType((jsonObject.getInt("type") == 1) ? TYPE_BUY : TYPE_SELL);
      sellOrder.setAmount(jsonObject.getDouble("amount"));
      sellOrder.setPrice(jsonObject.getDouble("price"));
      sellOrder.setDate(new Date(jsonObject.getLong("date") * 1000L));
      sellOrder.setCurrency(jsonObject.getString("cur"));

      return sellOrder;

    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
    finally {
      try {
        is.close();
      }
      catch (Exception e) {
      }
    }
  }
}
