package com.raldalix.google.iab;

/**
 * The outcome of a billing operation: the response code of the billing service, or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
