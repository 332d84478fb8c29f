/*
 * Holds one account balance snapshot. Bitcoin24Implementation.getAccountBalance fills it from the
 * JSON keys "eur", "usd", "btc" and "btc_available", so btc and btcAvailable are two separate
 * server figures.
 */
package com.galreto.jbitcoin24;

/**
 * Data class.
 * 
 */
public class AccountBalance {

  private double btc;
  private double btcAvailable;
  private double eur;
  private double usd;

  public double getBtc() {
    return btc;
  }

  public double getBtcAvailable() {
    return btcAvailable;
  }

  public double getEur() {
    return eur;
  }

  public double getUsd() {
    return usd;
  }

  public void setBtc(double btc) {
    this.btc = btc;
  }

  public void setBtcAvailable(double btcAvailable) {
    this.btcAvailable = btcAvailable;
  }

  public void setEur(double eur) {
    this.eur = eur;
  }

  public void setUsd(double usd) {
    this.usd = usd;
  }

}
