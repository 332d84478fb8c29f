package com.galreto.jbitcoin24;

import java.util.Collection;

/**
 * jBitcoin24 interface.
 * 
 */
public interface Bitcoin24Interface {

  /**
   * Values intended for the currency argument of the place-order methods.
   */
  static final String CURRENCY_USD = "USD";
  static final String CURRENCY_EUR = "EUR";

  /**
   * The only two type strings the implementation ever assigns to an Order.
   */
  static final String TYPE_BUY = "BUY";
  static final String TYPE_SELL = "SELL";

  /**
   * Cancel order.
   * 
   * @param id
   *          order ID
   * 
   * @return true if order was successfully cancelled, otherwise false
   */
  boolean cancelOrder(long id);

  /**
   * Get account balance.
   * 
   * @return account balance
   */
  AccountBalance getAccountBalance();

  /**
   * Get bitcoin address.
   * 
   * @return bitcoin address
   */
  String getBitcoinAddress();

  /**
   * Get all open orders for this account.
   * 
   * @return all open orders for this account
   */
  Collection<Order> getOpenOrders();

  /**
   * Get all trades made by this account.
   * 
   * @return all trades made by this account
   */
  Collection<Order> getTrades();

  /**
   * Place buy order.
   * 
   * @param amount
   *          amount of bitcoins
   * @param price
   *          price per bitcoin
   * @param currency
   *          currency of the price
   * @return placed order
   */
  Order placeBuyOrder(double amount, double price, String currency);

  /**
   * Place sell order.
   * 
   * @param amount
   *          amount of bitcoins
   * @param price
   *          price per bitcoin
   * @param currency
   *          currency of the price
   * @return placed order
   */
  Order placeSellOrder(double amount, double price, String currency);
}
