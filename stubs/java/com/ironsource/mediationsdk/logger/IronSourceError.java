/*
 * Stand-in for IronSource mediation's com.ironsource.mediationsdk.logger.IronSourceError (an error
 * code and message handed to the ad listeners).
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError
{
	private final int mErrorCode;
	private final String mErrorMessage;

	public IronSourceError(int errorCode, String errorMessage)
	{
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	@Override
	public String toString()
	{
		return "errorCode:" + mErrorCode + ", errorMessage:" + mErrorMessage;
	}
}
