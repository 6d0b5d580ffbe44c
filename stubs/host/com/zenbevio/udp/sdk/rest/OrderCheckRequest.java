// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk.rest;

public class OrderCheckRequest {
    private String checkData;

    public String getCheckData() {
        return checkData;
    }

    public void setCheckData(String checkData) {
        this.checkData = checkData;
    }
}
