// Stand-in for the Bmob SMS SDK's RequestSMSCodeListener: the answer to BmobSMS.requestSMS.
package cn.bmob.sms.listener;

import cn.bmob.sms.exception.BmobException;

public abstract class RequestSMSCodeListener {
	public abstract void done(Integer smsId, BmobException ex);
}
