/*
 * Unchecked MQ error type extending SecurityException, so callers need not declare it; MQProver
 * throws it, with no message, when a native call fails.
 */
package com.draratro.mq;

public class MQException extends SecurityException
{
	private static final long serialVersionUID = 1545580829755030727L;

	public MQException()
	{
	}

	public MQException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public MQException(String detailMessage)
	{
		super(detailMessage);
	}

	public MQException(Throwable throwable)
	{
		super(throwable);
	}

}
