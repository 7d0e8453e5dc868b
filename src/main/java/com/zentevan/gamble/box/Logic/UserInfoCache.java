/*
 * Keeps the logged-in user's details and VIP card data in static fields shared across the whole
 * process. Any code can read or set them directly, and clean resets them together to their
 * defaults.
 */
package com.zentevan.gamble.box.Logic;

import java.util.HashMap;

public class UserInfoCache {
    //是否已经登录
    public static boolean hasLogin;
    //登录用户昵称
    public static String userName;
    //登录用户ID
    public static String userID;
    //登录用户密码
    public static String userPassword;
    //登录用户手机号
    public static String userPhone;
    //登录用户身份标识
    public static int userIdentify;
    //用户登录信息
    public static HashMap<String,String> userLoginInfo;
    //是否已充值会员
    public static boolean isVip;
    //会员到期时间
    public static String vipDeadline;
    //会员价格
    public static int vipPrice;
    //充值卡标题
    public static String vipCardTitle;
    //充值卡内容
    public static String vipCardContent;
    //充值卡内容副标题
    public static String vipCardContentSecond;
    //充值卡原价
    public static String vipPrice_original;
    //充值卡优惠价
    public static String vipPrice_discount;

    /**
     * Resets every field: booleans to false, numbers to 0, strings and the login map to null.
     */
    public static void clean(){
        hasLogin=false;

        userName=null;
        userID=null;
        userPassword=null;
        userPhone=null;
        userIdentify=0;
        userLoginInfo=null;

        isVip=false;
        vipDeadline=null;
        vipPrice=0;
        vipCardTitle=null;
        vipCardContent=null;
        vipCardContentSecond=null;
        vipPrice_original=null;
        vipPrice_discount=null;
    }
}
