/*
 * Pairs a RESPONSE_CODE with a note naming the step that produced it; toString gives, for example,
 * "BillingResult: getPurchases (response: 0)".
 */
package info.zenberex.fwe.nexuscodeplus.billing;

/**
 * 課金サービスの応答コード (RESPONSE_CODE) とその説明
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    // 0 (BILLING_RESPONSE_RESULT_OK) だけが成功
    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    /**
     * True for every non-zero code, including user cancel (1).
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
