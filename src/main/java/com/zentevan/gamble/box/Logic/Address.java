package com.zentevan.gamble.box.Logic;

/**
 * 接口地址, 可由系统属性 gamble.proxy_url / gamble.center_url / gamble.pay_url / gamble.box_url 指定
 */

public class Address {
    //融合SDK请求地址
    public static final String PROXY_URL=System.getProperty("gamble.proxy_url", "https://mi.host.example/");

    //中心SDK请求地址
    public static final String CENTER_ADDRESS_URL=System.getProperty("gamble.center_url", "https://mapi.host.example/");

    //中心SDK支付地址
    public static final String PROXY_PAY=System.getProperty("gamble.pay_url", "https://my.host.example/");

    //盒子地址
    public static final String BOX_URL=System.getProperty("gamble.box_url", "https://newbox.host.example/");
}
