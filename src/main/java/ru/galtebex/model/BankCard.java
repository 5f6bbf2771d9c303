/*
 * Holds a saved card's binding id, masked code and expiry date, all set by the constructor.
 */
package ru.galtebex.model;

public class BankCard {
    public String maskedCode;
    public String expiryDate;
    public String bindingId;

    public BankCard(String bind, String masked, String expiry) {
        bindingId = bind;
        maskedCode = masked;
        expiryDate = expiry;
    }
}
