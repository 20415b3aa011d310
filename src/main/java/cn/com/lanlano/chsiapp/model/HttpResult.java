/*
 * A mutable holder filled through setters: a reader checks status, then casts data according to
 * responseType. All three fields stay null until set.
 */
package cn.com.lanlano.chsiapp.model;

/**
 * One server reply: whether it succeeded, what kind of value data holds, and the value itself
 * (the body text, the status code as text, a JSONObject[] or a list of Message).
 */
public class HttpResult {
	public static enum ResultStatus {
		SUCCESS,
		ERROR
	}

	public static enum ResponseType {
		STRING,
		LIST,
		JSON_OBJ_ARR
	}

	private ResultStatus status;
	private ResponseType responseType;
	/**
	 * Typed as Object, so nothing checks it against responseType.
	 */
	private Object data;

	public ResultStatus getStatus() {
		return status;
	}
	public void setStatus(ResultStatus status) {
		this.status = status;
	}
	public ResponseType getResponseType() {
		return responseType;
	}
	public void setResponseType(ResponseType responseType) {
		this.responseType = responseType;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
}
