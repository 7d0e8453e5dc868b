package com.zentevan.gamble.box.Logic;

/**
 * 接口地址
 */

public class Address {
    //融合SDK请求地址
    public static final String PROXY_URL="https://mi.host.example/";

    //中心SDK请求地址
    public static final String CENTER_ADDRESS_URL="https://mapi.host.example/";

    //中心SDK支付地址
    public static final String PROXY_PAY="https://my.host.example/";

    //盒子地址
    public static final String BOX_URL="https://newbox.host.example/";
}
