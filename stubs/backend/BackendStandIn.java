// Stand-in for the app's back-end servers (the proxy, the centre and the billing server), which
// cannot be had here: a plain HTTP server on 127.0.0.1 that the start and the tests run in their
// own process. It speaks the app's protocol (a POST form of data and protocol_id, answered with
// data encrypted as CipherUtils reads it) and keeps accounts, codes and orders in memory only.
// start() points the app's server settings (Logic.Address) at it. No SMS is sent: a code is
// written to this stand-in's log. Orders stay unpaid, and accounts hold no VIP card, unless a test
// calls markPaid or markVip; failNext leaves one request unanswered, as a broken network would.
package backend;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentevan.gamble.box.utility.CipherUtils;
import com.zentevan.gamble.box.utility.EncryptionUtil;
import com.zentevan.gamble.box.utility.GSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendStandIn {
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private static final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    private static final Set<String> failing = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;
    private static String baseUrl;
    private static int nextUserId = 10001;

    static class Account {
        String name;
        String password;
        String userId;
        String phone = "";
        int realNameStatus;
        String vipDeadline;
    }

    /** Starts the server once per process and points the app's server settings at it. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", BackendStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("gamble.proxy_url", baseUrl + "proxy/");
            System.setProperty("gamble.center_url", baseUrl + "center/");
            System.setProperty("gamble.pay_url", baseUrl + "pay/");
            System.setProperty("gamble.box_url", baseUrl + "box/");
            log("listening on " + baseUrl);
        }
        return baseUrl;
    }

    /** Test hook: the order is paid from now on. */
    public static void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    /** Test hook: the account holds a VIP card that ends on the given date. */
    public static void markVip(String name, String deadline) {
        accounts.get(name).vipDeadline = deadline;
    }

    /** Test hook: the next request for the action (such as "vipcard/is_state") fails with HTTP 503. */
    public static void failNext(String action) {
        failing.add(action);
    }

    /** The last code "sent" to a phone, as a person would read it from the SMS. */
    public static String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    private static void handle(HttpExchange exchange) {
        try {
            byte[] answer;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
                Map<String, String> params = GSONUtil.convertToMap(
                        CipherUtils.decode(form.get("data"), form.get("protocol_id")).trim());
                String server = exchange.getRequestURI().getPath().startsWith("/proxy/") ? "proxy" : "center";
                if (params != null && failing.remove(params.get("ct") + "/" + params.get("ac"))) {
                    log(server + " " + params.get("ct") + "/" + params.get("ac") + " -> 503 (failNext)");
                    exchange.sendResponseHeaders(503, -1);
                    exchange.close();
                    return;
                }
                Map<String, Object> result = params == null ? refuse("无法解析请求")
                        : route(server, params.get("ct") + "/" + params.get("ac"), params);
                log(server + " " + (params == null ? "?" : params.get("ct") + "/" + params.get("ac")) + " -> " + result);
                Map<String, String> encoded = CipherUtils.encode(GSONUtil.convertToString(result));
                Map<String, Object> outer = new LinkedHashMap<>();
                outer.put("code", result.get("code"));
                outer.put("msg", result.get("msg"));
                outer.put("data", encoded.get("data"));
                outer.put("protocol_id", encoded.get("protocol_id"));
                answer = GSONUtil.convertToString(outer).getBytes(StandardCharsets.UTF_8);
            } else {
                answer = "<html><body>box page stand-in</body></html>".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            log("error: " + e);
            exchange.close();
        }
    }

    private static Map<String, Object> route(String server, String action, Map<String, String> params) {
        if (server.equals("proxy")) {
            switch (action) {
                case "init/index":
                    Map<String, Object> init = ok();
                    init.put("isBan", false);
                    init.put("is_debug", 0);
                    init.put("h5_url", "");
                    return init;
                case "user/login":
                    Map<String, String> loginInfo = GSONUtil.convertToMap(params.get("data"));
                    String uid = loginInfo == null ? null : loginInfo.get("uid");
                    return findAccount(uid, null) == null
                            || !EncryptionUtil.encryptByMD5(uid + loginInfo.get("time")).equals(loginInfo.get("sign"))
                            ? refuse("登录信息无效") : ok();
                case "role/add":
                    return findAccount(params.get("user_id"), null) == null ? refuse("用户不存在") : ok();
                case "order/check_h5":
                    boolean paid = paidOrders.contains(params.get("order_id"));
                    Map<String, Object> order = ok();
                    order.put("cp_order_id", params.get("cp_order_id"));
                    order.put("stauts", paid);
                    order.put("isreport", paid);
                    return order;
            }
            return refuse("unknown action " + action);
        }
        switch (action) {
            case "init/index":
                Map<String, Object> init = ok();
                init.put("eliminate", 0);
                return init;
            case "user/register":
                return register(params.get("account"), params.get("password"));
            case "user/login":
                return login(params);
            case "send_code/index":
                String code = String.format("%06d", random.nextInt(1000000));
                lastCodes.put(params.get("phone"), code);
                log("SMS to " + params.get("phone") + ": code " + code);
                Map<String, Object> sent = ok();
                sent.put("code_sign", EncryptionUtil.encryptByMD5(params.get("phone") + code));
                sent.put("timeout", 300);
                return sent;
            case "user/real_name":
                Account account = findAccount(params.get("user_id"), null);
                if (account == null) {
                    return refuse("用户不存在");
                }
                account.realNameStatus = 1;
                return ok();
            case "vipcard/is_state":
                Account member = findAccount(params.get("user_id"), null);
                if (member == null) {
                    return refuse("用户不存在");
                }
                Map<String, Object> vip = ok();
                vip.put("is_vipcard", member.vipDeadline == null ? 0 : 1);
                vip.put("is_vipcard_time", member.vipDeadline);
                vip.put("is_vipcard_money", 30);
                vip.put("is_vipcard_title", "月卡会员");
                vip.put("is_vipcard_limit", "每日领取礼包");
                vip.put("is_vipcard_renew_limit", "续费享九折");
                vip.put("is_vipcard_show1", "原价45元");
                vip.put("is_vipcard_show2", "现价30元");
                return vip;
            case "aliyun_phone/index":
                String mobile = PhoneNumberAuthHelper.numberForToken(params.get("AccessToken"));
                if (mobile == null) {
                    return refuse("无效的AccessToken");
                }
                Map<String, Object> phone = ok();
                phone.put("mobile", mobile);
                return phone;
        }
        return refuse("unknown action " + action);
    }

    private static synchronized Map<String, Object> register(String name, String password) {
        if (name == null || accounts.containsKey(name)) {
            return refuse("账号已存在");
        }
        return loginAnswer(newAccount(name, password, ""));
    }

    private static synchronized Map<String, Object> login(Map<String, String> params) {
        String mode = params.get("mode");
        String account = params.get("account");
        if ("0".equals(mode)) {
            Account found = accounts.get(account == null ? "" : account);
            if (found == null || !found.password.equals(params.get("password"))) {
                return refuse("账号或密码错误");
            }
            return loginAnswer(found);
        }
        if ("1".equals(mode) && (params.get("code") == null || !params.get("code").equals(lastCodes.get(account)))) {
            return refuse("验证码错误");
        }
        if (!"1".equals(mode) && !"2".equals(mode) || account == null || account.isEmpty()) {
            return refuse("无效的登录方式");
        }
        Account found = findAccount(null, account);
        if (found == null) {
            found = newAccount(account, Long.toString(random.nextLong() & Long.MAX_VALUE, 36), account);
        }
        return loginAnswer(found);
    }

    private static Account newAccount(String name, String password, String phone) {
        Account account = new Account();
        account.name = name;
        account.password = password;
        account.phone = phone;
        account.userId = String.valueOf(nextUserId++);
        accounts.put(name, account);
        return account;
    }

    private static Account findAccount(String userId, String phone) {
        for (Account account : accounts.values()) {
            if (account.userId.equals(userId) || account.phone.equals(phone)) {
                return account;
            }
        }
        return null;
    }

    private static Map<String, Object> loginAnswer(Account account) {
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, Object> answer = ok();
        answer.put("name", account.name);
        answer.put("user_id", account.userId);
        answer.put("password", account.password);
        answer.put("phone", account.phone);
        answer.put("real_name_status", account.realNameStatus);
        answer.put("timestamp", timestamp);
        answer.put("sign", EncryptionUtil.encryptByMD5(account.userId + timestamp));
        answer.put("eliminate", 0);
        return answer;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("msg", "");
        return answer;
    }

    private static Map<String, Object> refuse(String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 1);
        answer.put("msg", msg);
        return answer;
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return form;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        return out.toString("UTF-8");
    }

    private static void log(String msg) {
        System.out.println("[backend stand-in] " + msg);
    }
}
