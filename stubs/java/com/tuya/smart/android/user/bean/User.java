// Plain stand-in for the Tuya Home SDK: a cloud account's user.
package com.tuya.smart.android.user.bean;

public class User {
    public long uid;
    public String email, nickName, headPic;

    public String getNickName() {
        return nickName;
    }

    public String getHeadPic() {
        return headPic;
    }
}
