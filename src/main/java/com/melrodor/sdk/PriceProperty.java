/*
 * Holds one store product's title, description and price together with a success flag and message;
 * it is a plain bean whose fields stay false, null and zero until a setter fills them, and
 * toString prints every field on one line for the log.
 */
package com.melrodor.sdk;

/**
 * Price of one product as the store reports it; success is false with a message when unknown.
 */
public class PriceProperty {
    private boolean success;
    private String message;
    private String title;
    private String description;
    /**
     * A whole number that toString prints unchanged with %d.
     */
    private long priceAmountMicros;
    private String priceCurrencyCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @Override
    public String toString() {
        return String.format("PriceProperty(success:%s message:%s title:%s description:%s priceAmountMicros:%d priceCurrencyCode:%s)",
                success, message, title, description, priceAmountMicros, priceCurrencyCode);
    }
}
