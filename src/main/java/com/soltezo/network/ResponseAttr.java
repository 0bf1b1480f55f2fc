/*
 * Result of one HTTP call as filled in by HttpRequestClient: the status code as text, the body, an
 * error message and a success flag that callers check first.
 */
package com.soltezo.network;

/**
 * 响应报文实体类
 */
public class ResponseAttr {
	/**
	 * Kept as a string so that failures from handleError can carry an empty or non-numeric code.
	 */
	private String responseCode;

	private String responseBody;

	private String responseErrorMsg;

	private boolean success;

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public void setSuccess(boolean success){
		this.success = success;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public String getResponseErrorMsg() {
		return responseErrorMsg;
	}

	public void setResponseErrorMsg(String responseErrorMsg) {
		this.responseErrorMsg = responseErrorMsg;
	}

	public boolean isSuccess(){
		return success;
	}

	@Override
	public String toString() {
		return "NetResponseAttr{" +
				"responseCode='" + responseCode + '\'' +
				", responseBody='" + responseBody + '\'' +
				", responseErrorMsg='" + responseErrorMsg + '\'' +
				", isSuccess=" + success +
				'}';
	}
}
