// Stand-in for the Bmob SMS SDK's BmobException: a failed SMS request, with its code.
package cn.bmob.sms.exception;

public class BmobException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode;

	public BmobException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
