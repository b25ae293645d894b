// Stand-in for the game's API server, which can't be had: it runs on this machine and keeps its
// state in memory. It issues an SMS code per phone (and prints it, as no SMS can be sent), checks
// it, assigns user ids, remembers phones, bindings and orders, and marks an order paid when
// its pay page is opened. Start it alone with `java stubs/server/standin/StandInServer.java [port]`.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class StandInServer {
    private final HttpServer server;
    private final String base;
    private final Random random = new Random();
    private final Map<String, String> codes = new HashMap<>();        // phone -> SMS code
    private final Map<String, String> users = new HashMap<>();        // phone -> uid
    private final Map<String, String> bindings = new HashMap<>();     // phone -> account or device
    private final Map<String, String> boundAccounts = new HashMap<>(); // account -> encrypted password
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private int nextUid = 10001;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port + "/";
        server.createContext("/", this::handle);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        System.out.println("stand-in server on " + standIn.base);
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS code last issued for the phone, as printed. */
    public synchronized String code(String phone) {
        return codes.get(phone);
    }

    /** The parameters of the last request to the path, such as "/phone/bind". */
    public synchronized Map<String, String> lastParams(String path) {
        return lastParams.get(path);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String form = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = parse(form);
        lastParams.put(path, p);
        String type = "application/json";
        String answer;
        switch (path) {
            case "/phone/code":
                answer = issueCode(p);
                break;
            case "/phone/codeLogin":
                answer = codeLogin(p);
                break;
            case "/phone/login":
                answer = users.containsKey(p.get("phone"))
                        ? json("1", "100", "Sdkuid", users.get(p.get("phone")), "Isnew", "0")
                        : json("0", "111");
                break;
            case "/phone/bind":
                answer = bind(p);
                break;
            case "/pay/order":
                answer = order(p);
                break;
            case "/pay/page":
                answer = payPage(p);
                type = "text/html; charset=utf-8";
                break;
            case "/pay/check":
                answer = checkOrder(p);
                break;
            case "/pay/more":
                answer = "<html><body>更多充值方式：区服 " + p.get("serverId") + "</body></html>";
                type = "text/html; charset=utf-8";
                break;
            case "/role/check":
                String open = users.containsValue(p.get("Sdkuid")) ? "1" : "0";
                answer = json("1", "100", "fbflag", open, "rateFlag", open, "paymentflag", open);
                break;
            case "/game/upgrade":
                answer = isEmpty(p.get("Ugameid"))
                        ? json("0", "999")
                        : json("1", "100", "Version", p.get("Version"), "upgrade", "0");
                break;
            default:
                answer = null;
        }
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + path + " " + p + " -> " + answer);
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String issueCode(Map<String, String> p) {
        String phone = p.get("phone");
        if (phone == null || !phone.matches("\\d{11}")) {
            return json("0", "168");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("stand-in: SMS code for " + phone + " is " + code);
        return json("1", "100");
    }

    /** Checks and uses up the phone's code: null when it is right, else the error answer. */
    private String useCode(Map<String, String> p) {
        String issued = codes.get(p.get("phone"));
        if (issued == null) {
            return json("0", "171");
        }
        if (!issued.equals(p.get("code"))) {
            return json("0", "170");
        }
        codes.remove(p.get("phone"));
        return null;
    }

    private String codeLogin(Map<String, String> p) {
        String error = useCode(p);
        if (error != null) {
            return error;
        }
        String phone = p.get("phone");
        boolean isNew = !users.containsKey(phone);
        if (isNew) {
            users.put(phone, String.valueOf(nextUid++));
        }
        return json("1", "100", "Sdkuid", users.get(phone), "Isnew", isNew ? "1" : "0");
    }

    private String bind(Map<String, String> p) {
        String phone = p.get("phone");
        if (bindings.containsKey(phone)) {
            return json("0", "175");
        }
        String username = p.get("Username");
        if (!isEmpty(username) && boundAccounts.containsKey(username)) {
            return json("0", "176");
        }
        String error = useCode(p);
        if (error != null) {
            return error;
        }
        if (isEmpty(username)) {
            bindings.put(phone, "device " + p.get("Uuid"));
        } else {
            bindings.put(phone, "account " + username);
            boundAccounts.put(username, p.get("Password"));
        }
        return json("1", "100");
    }

    private String order(Map<String, String> p) {
        String orderId = "SO" + (orders.size() + 1);
        orders.put(orderId, new HashMap<>(p));
        return json("1", "100", "orderId", orderId, "payment", "alipay",
                "payUrl", base + "pay/page?orderId=" + orderId);
    }

    /** Opening the pay page pays the order, with the amount the payer gives (0.00 if none). */
    private String payPage(Map<String, String> p) {
        Map<String, String> order = orders.get(p.get("orderId"));
        if (order == null) {
            return "<html><body>订单不存在</body></html>";
        }
        order.put("amount", isEmpty(p.get("amount")) ? "0.00" : p.get("amount"));
        return "<html><body>订单 " + p.get("orderId") + " 已支付 " + order.get("amount") + "</body></html>";
    }

    private String checkOrder(Map<String, String> p) {
        Map<String, String> order = orders.get(p.get("orderId"));
        if (order == null || !order.containsKey("amount")) {
            return json("0", "999");
        }
        return json("1", "100", "amount", order.get("amount"), "out_orderid", p.get("orderId"));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String json(String status, String code, String... pairs) {
        StringBuilder sb = new StringBuilder("{\"Status\":\"" + status + "\",\"Code\":\"" + code + "\"");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(",\"").append(pairs[i]).append("\":\"")
                    .append(String.valueOf(pairs[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }
}
