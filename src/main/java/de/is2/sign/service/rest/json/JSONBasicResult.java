/*
 * Holds the signing server's answer as Gson fills it from JSON; subclasses add the fields of each
 * call's own answer.
 */
package de.is2.sign.service.rest.json;

/**
 * The signing server's answer: error 0 is success, any other value a failure with its message.
 */
public class JSONBasicResult {

	/**
	 * An Integer, so an answer without an error key leaves null here rather than 0.
	 */
	private Integer error;
	private String message;

	public Integer getError() {
		return error;
	}

	public void setError(Integer error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
