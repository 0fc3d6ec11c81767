package com.lanvetec.textstickers.wastickerapps.util;

/** The outcome of a billing operation: the store's response code (0 is success) or one of IabHelper's own. */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int geterrorResponse() {
        return mResponse;
    }
}
