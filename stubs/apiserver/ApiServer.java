// Stand-in for the app's server api.index.php (it can't be had): a small working replacement on localhost.
// Its users file (stubs/users.txt) has a user a line: id, name, password and, if linked, a Facebook token.
// The salt and the port are the app's own, from its strings.xml.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zennotro.droid.MyMd5;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private final MyMd5 myMd5 = new MyMd5();
    private final List<String[]> users = new ArrayList<>();
    private String salt;
    private HttpServer server;

    public static ApiServer start(String usersFile) throws IOException {
        ApiServer api = new ApiServer();
        for (String line : Files.readAllLines(Path.of(usersFile))) {
            api.users.add(Arrays.copyOf(line.split(" "), 4));
        }
        String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
        api.salt = find(strings, "\"salt\">([^<]*)");
        int port = Integer.parseInt(find(strings, "\"api_url\">http://localhost:(\\d+)"));
        api.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        api.server.createContext("/api.index.php", api::handle);
        api.server.start();
        return api;
    }

    public static void main(String[] args) throws IOException {
        start(args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (new String(exchange.getRequestBody().readAllBytes()) + "&" + query).split("&")) {
            String[] nameValue = (pair + "=").split("=");
            form.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        String act = form.get("act");
        byte[] answer = ("login".equals(act) ? login(form.get("id"), form.get("key"))
                : "loginfb".equals(act) ? loginFb(form.get("key")) : "Unknown action#").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private String login(String name, String key) {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        for (String[] user : users) {
            if (!user[1].isEmpty() && user[1].equals(name) && myMd5.md5(myMd5.md5(user[2]) + salt + today).equals(key)) {
                return "ok#" + sessionKey() + "#" + user[0] + "#";
            }
        }
        return "Wrong username or password#";
    }

    private String loginFb(String token) {
        if (token.isEmpty()) {
            return "No Facebook token#";
        }
        for (String[] user : users) {
            if (token.equals(user[3])) {
                return "ok#" + sessionKey() + "#" + user[0] + "#" + user[1] + "#" + myMd5.md5(user[2]) + "#";
            }
        }
        String id = String.valueOf(Integer.parseInt(users.get(users.size() - 1)[0]) + 1);
        users.add(new String[] {id, "", "", token});
        return "new#" + sessionKey() + "#" + id + "#";
    }

    private static String sessionKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        matcher.find();
        return matcher.group(1);
    }
}
