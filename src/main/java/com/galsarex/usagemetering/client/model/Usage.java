package com.galsarex.usagemetering.client.model;

/**
 * One usage record, posted as the JSON body of api/v1/usages.
 */
public class Usage {

    /**
     * Declaration order is the JSON key order the test compares against.
     */
    private String productCode;
    /**
     * These fields are primitives, so unset they are still sent as 0. A null productCode is left
     * out by Gson's defaults.
     */
    private long quantity;
    /** epoch milliseconds */
    private long timestamp;

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
