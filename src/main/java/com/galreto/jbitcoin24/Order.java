/*
 * Plain mutable holder for one order or trade, as returned by placing orders, listing open orders
 * and listing trades; it has only getters and setters with no checks, so fields stay zero or null
 * until a setter is called.
 */
package com.galreto.jbitcoin24;

import java.util.Date;

/**
 * Data class.
 * 
 */
public class Order {

  /**
   * For a trade, both sides' records carry the same id, as the buy-and-sell test checks.
   */
  private long id;
  /**
   * Bitcoin24Interface.TYPE_BUY or Bitcoin24Interface.TYPE_SELL.
   */
  private String type;
  /**
   * Amount of bitcoins still open.
   */
  private double amount;
  /**
   * Amount of bitcoins as placed; set for open orders only.
   */
  private double amountStart;
  /**
   * For a trade, this is the executed price, which can differ from the placed one: a buy placed at
   * 110 that matched a sell resting at 100 is recorded at 100.
   */
  private double price;
  private Date date;
  private String currency;

  public double getAmount() {
    return amount;
  }

  public double getAmountStart() {
    return amountStart;
  }

  public String getCurrency() {
    return currency;
  }

  public Date getDate() {
    return date;
  }

  public long getId() {
    return id;
  }

  public double getPrice() {
    return price;
  }

  public String getType() {
    return type;
  }

  public void setAmount(double amount) {
    this.amount = amount;
  }

  public void setAmountStart(double amountStart) {
    this.amountStart = amountStart;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setPrice(double price) {
    this.price = price;
  }

  public void setType(String type) {
    this.type = type;
  }

}
