// Plain stand-in for the Tuya Home SDK: device ids to share.
package com.tuya.smart.sdk.bean;

import java.util.List;

public class ShareIdBean {
    public List<String> devIds;

    public void setDevIds(List<String> devIds) {
        this.devIds = devIds;
    }
}
