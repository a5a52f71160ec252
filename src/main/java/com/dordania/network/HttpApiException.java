package com.dordania.network;

import com.dordania.proto.DordaniaProtos;

/**
 * A call that the server refused: the envelope's result was not SUCC.
 */
public class HttpApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final DordaniaProtos.HttpApiResponse.Result failResult;

	public HttpApiException(DordaniaProtos.HttpApiResponse.Result failResult, String failText) {
		super(failText != null && !failText.isEmpty() ? failText : String.valueOf(failResult));
		this.failResult = failResult;
	}

	public DordaniaProtos.HttpApiResponse.Result failResult() {
		return failResult;
	}
}
