/*
 * Runs a demonstration that builds a client, fetches the account balance and prints its four
 * figures, then fetches and prints the deposit address. Any request failure ends main with a
 * RuntimeException.
 */
package com.galreto.jbitcoin24;

public class Example {

  public static void main(String[] args) {

    Bitcoin24Interface bitcoin24 = new Bitcoin24Implementation("", "");

    AccountBalance accountBalance = bitcoin24.getAccountBalance();

    System.out.println("Eur = " + accountBalance.getEur());
    System.out.println("Usd = " + accountBalance.getUsd());
    System.out.println("Btc = " + accountBalance.getBtc());
    System.out.println("Btc Available = " + accountBalance.getBtcAvailable());
    System.out.println();

    String bitcoinAddress = bitcoin24.getBitcoinAddress();
    System.out.println("Bitcoin address = " + bitcoinAddress);
  }
}
