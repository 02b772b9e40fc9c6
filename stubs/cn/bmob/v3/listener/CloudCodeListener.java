// Stand-in for the Bmob SDK's CloudCodeListener: the answer to a cloud function call.
package cn.bmob.v3.listener;

public abstract class CloudCodeListener {
	public abstract void onSuccess(Object object);

	public abstract void onFailure(int code, String msg);
}
