package com.esri.sde.sdk.client;

/**
 * Stand-in for the error details of the ArcSDE client (com.esri.sde.sdk.client), part of the
 * in-process replacement of an ArcSDE server. The codes are this replacement's own, one per kind
 * of failure; there is no extended (database) error, so its code is 0 and its message empty.
 */
public class SeError {

	static final int CLOSED = 1;
	static final int NO_TABLE = 2;
	static final int TABLE_EXISTS = 3;
	static final int NO_LAYER = 4;
	static final int LAYER_EXISTS = 5;
	static final int NO_COLUMN = 6;
	static final int BAD_WHERE = 7;
	static final int BAD_VALUE = 8;
	static final int NO_STATE = 9;
	static final int BAD_CALL = 10;
	static final int IO = 11;

	private int sdeError;
	private String sdeErrMsg;
	private String errDesc;

	SeError(int sdeError, String sdeErrMsg, String errDesc) {
		this.sdeError = sdeError;
		this.sdeErrMsg = sdeErrMsg;
		this.errDesc = errDesc;
	}

	public int getSdeError() {
		return sdeError;
	}

	public String getSdeErrMsg() {
		return sdeErrMsg;
	}

	public String getErrDesc() {
		return errDesc;
	}

	public int getExtError() {
		return 0;
	}

	public String getExtErrMsg() {
		return "";
	}
}
