/*
 * Default listener that callers extend, usually overriding only doResponseSuccess. On a failure
 * message it logs the text, shows an alert with the string resource matched to that message, and
 * sends the user to login when the message is PLEAS_SIGN_IN or GATEWAY_ERROR. On no response at
 * all it alerts with the network-error text.
 */
package com.drasalin.elock.main.net;

import com.base.main.sys.Console;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.app.MyBaseApplication;

public class HttpActionResponse implements HttpActionResponseListener {
    @Override
    public void doResponseSuccess(int what, Object obj) {
    }

    /**
     * The alert is raised before the login redirect, so it is requested even when the app then
     * moves to the login screen.
     */
    @Override
    public void doResponseFalse(int what, String message) {
        // Appending "" turns a null message into the text "null" for the log.
        Console.log("T", message+"");
        // A null message reaches the String switch in errorMsgTip2 and throws NullPointerException
        // there, so the redirect check below is not reached.
        MyBaseApplication.getInstance().alert(errorMsgTip2(message));

        if ("PLEAS_SIGN_IN".equals(message) || "GATEWAY_ERROR".equals(message)) {
            MyActivityManager.goLogin();
        }
    }

    @Override
    public void doNoneResponse(int what) {
        MyBaseApplication.getInstance().alert(errorMsgTip2("NET_WORK_ERROR"));
    }

    /**
     * Returns a boxed Integer so an unrecognised message can yield null. For example, "SYS_ERROR"
     * maps to R.string.systemError, while an unknown "FOO" maps to null. Some codes share one
     * text: both registration errors map to signInError, and GATEWAY_ERROR maps to networkError
     * like NET_WORK_ERROR.
     */
    private static Integer errorMsgTip2(String errorMsg) {
        switch (errorMsg) {
            case "SYS_ERROR":
                return R.string.systemError;
            case "NET_WORK_ERROR":
                return R.string.networkError;
            case "PLEAS_SIGN_IN":
                return R.string.pleaseLogin;
            case "NO_ADMIN_PERMISSION":
                return R.string.noAdminPermission;
            case "USERNAME_OR_PASSWORD_ERROR":
                return R.string.usernameOrPasswordError;
            case "PASSWORD_FORMAT_ERROR":
                return R.string.passwordFormatError;
            case "USERNAME_FORMAT_ERROR":
                return R.string.usernameFormatError;
            case "USERNAME_EXIST":
                return R.string.usernameExist;
            case "REG_BY_PHONE_ERROR":
                return R.string.signInError;
            case "REG_BY_EMAIL_ERROR":
                return R.string.signInError;
            case "PARAMS_ERROR":
                return R.string.paramsError;
            case "VERIFY_CODE_ERROR":
                return R.string.verifyCodeError;
            case "VERIFY_CODE_PAST_DUE":
                return R.string.verifyCodePastDue;
            case "VERIFY_CODE_SEND_FAILED":
                return R.string.verifyCodeSendFail;
            case "PARAM_TRANSITION_ERROR":
                return R.string.paramTransitionError;
            case "USERNAME_NOT_EXIST":
                return R.string.usernameNotExist;
            case "CHANGE_PASSWORD_ERROR":
                return R.string.changePasswordError;
            case "USER_NOT_VERIFY":
                return R.string.usernameNotVerify;
            case "DATA_ENCRYPT_ERROR":
                return R.string.dataEncryptError;
            case "LOCK_LOSE_EFFICACY":
                return R.string.keyLoseEfficacy;
            case "BINDDING_DEVICE_ERROR":
                return R.string.bindingDeviceError;
            case "BINDDING_DEVICE_EXIST":
                return R.string.bindingDeviceExist;
            case "MODIFY_ERROR":
                return R.string.modifyFail;
            case "NO_PERMISSION":
                return R.string.noPermission;
            case "SHARE_KEY_FAILED":
                return R.string.keyShareFail;
            case "USER_EKEY_EXIST":
                return R.string.userKeyExist;
            case "USERNAME_NOT_FOUND":
                return R.string.usernameNotFound;
            case "ACCREDIT_FAIL":
                return R.string.accreditFail;
            case "GATEWAY_ERROR":
                return R.string.networkError;
            case "DEVICE_NOT_BINDING":
                return R.string.deviceNotBinding;
            case "SEND_EKEY_ERROT":
                return R.string.keySendFail;
            case "OLD_PASSWORD_ERROR":
                return R.string.oldPasswordError;

            case "DYN_PASSWORD_EMPTY":
                return R.string.dynPasswordEmpty;
            default:
                return null;
        }
    }

}
