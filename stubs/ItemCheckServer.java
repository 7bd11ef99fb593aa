/*
 * ItemCheckServer: a stand-in for the game's item-check server, so the game's 验证 page can be
 * run on this machine. It answers the three GET requests the game sends, from a small table
 * of its own, and remembers checks in memory only while it runs.
 *
 * Start: java -cp target/classes ItemCheckServer [port]   or   java stubs/ItemCheckServer.java [port]
 * It listens on 127.0.0.1 only, port 3734 unless another is given.
 *
 * Every reply is UTF-8 text/plain made of fields each ended by '|'; field 0 is always "ok" and
 * the game ignores it. Query values are percent-decoded as UTF-8 ('+' is a space). Non-ASCII
 * bytes sent raw (not percent-encoded) are refused with 400 by the JDK's HTTP server itself.
 *
 *   /legendlite1/GetAreaList.asp
 *       -> ok|<number of areas + 1>|<area>|...|        (the game takes count minus one names)
 *   /legendlite1/GetServerList.asp?area=<area>&IsUTF8=111
 *       -> ok|<number of servers>|<server>|...|        (of an area from the list above)
 *   /legendlite1/ValiProp.asp?GameArea=<area>&GameGroup=<server>&GameRole=<account>&IsUTF8=111
 *       -> ok|<code>|<text>|                          (any path but the two above is this check)
 *
 * The game sends only an area and a server from these lists and never an empty account. Codes
 * of the check:
 *   0  the first check of this account on this server: the server hands out one item, and the
 *      text names the account ("<account>: 获得物品一件");
 *   4  the account was already given an item on this server (a repeat check);
 *   3  a new account, but this server's stock is used up: each server has STOCK (3) items in
 *      all while this program runs, so the fourth new account on a server and every later one
 *      get code 3 (such an account is not remembered, so it gets 3 again, never 4).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ItemCheckServer {
    static final int STOCK = 3;
    static final Map<String, String[]> AREAS = new LinkedHashMap<String, String[]>();
    static {
        AREAS.put("一区", new String[] {"青龙", "白虎"});
        AREAS.put("二区", new String[] {"朱雀", "玄武"});
        AREAS.put("三区", new String[] {"麒麟", "凤凰"});
    }
    static final Set<String> given = new HashSet<String>();           // area \n server \n account
    static final Map<String, Integer> used = new HashMap<String, Integer>(); // area \n server -> items given

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3734;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ItemCheckServer::handle);
        server.start();
        System.out.println("ItemCheckServer listening on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        String reply;
        if (path.equals("/legendlite1/GetAreaList.asp")) {
            reply = "ok|" + (AREAS.size() + 1) + "|" + join(AREAS.keySet().toArray(new String[0]));
        } else if (path.equals("/legendlite1/GetServerList.asp")) {
            String[] servers = AREAS.get(params.get("area"));
            reply = "ok|" + servers.length + "|" + join(servers);
        } else {
            reply = check(params.get("GameArea"), params.get("GameGroup"), params.get("GameRole"));
        }
        byte[] body = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static synchronized String check(String area, String server, String account) {
        String serverKey = area + "\n" + server;
        if (given.contains(serverKey + "\n" + account)) return "ok|4|已验证过|";
        int givenCount = used.containsKey(serverKey) ? used.get(serverKey) : 0;
        if (givenCount >= STOCK) return "ok|3|物品已爆完|";
        used.put(serverKey, givenCount + 1);
        given.add(serverKey + "\n" + account);
        return "ok|0|" + account.replace('|', ' ') + ": 获得物品一件|";
    }

    static String join(String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) sb.append(n).append('|');
        return sb.toString();
    }

    /** Splits a raw query into names and values, each value percent-decoded as UTF-8. */
    static Map<String, String> query(String raw) throws java.io.UnsupportedEncodingException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }
}
