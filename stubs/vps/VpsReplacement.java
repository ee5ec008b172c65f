// Stand-in for the mod's VPS (it can't be had here): a small working replacement of its HTTP API on
// 127.0.0.1, keeping what it records in memory and printing each request with its answer.
//   POST /balance {player, balance, raw}   records the player's balance
//   POST /pay-casino {from, to, amount}     credits `to` with amount casino chips for today
// Arguments (each optional): --port 7832 (0 = any free one) --linked Nick,Nick --frozen Nick,Nick
//   --max-balance 1000000000000 --max-amount 1000000 --daily-cap 10000000 --throttle-ms 2000
package vps;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpsReplacement {
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        List<String> linked = List.of(options.getOrDefault("--linked", "").split(","));
        List<String> frozen = List.of(options.getOrDefault("--frozen", "").split(","));
        long maxBalance = Long.parseLong(options.getOrDefault("--max-balance", "1000000000000"));
        long maxAmount = Long.parseLong(options.getOrDefault("--max-amount", "1000000"));
        long dailyCap = Long.parseLong(options.getOrDefault("--daily-cap", "10000000"));
        long throttleMs = Long.parseLong(options.getOrDefault("--throttle-ms", "2000"));

        // The server's one dispatcher thread handles the requests in turn: plain maps suffice.
        Map<String, Long> balances = new HashMap<>();
        Map<String, Long> chipsToday = new HashMap<>();
        Map<String, Long> lastRequest = new HashMap<>();
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(options.getOrDefault("--port", "7832"))), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean pay = path.equals("/pay-casino");
            int code = 400;
            String answer;
            try {
                JsonObject body = JsonParser.parseString(request).getAsJsonObject();
                String nick = pay || path.equals("/balance") ? body.get(pay ? "from" : "player").getAsString() : null;
                Long last = nick == null ? null : lastRequest.put(path + " " + nick, System.currentTimeMillis());
                long value = body.get(pay ? "amount" : "balance").getAsLong();
                String day = pay ? body.get("to").getAsString() + " " + LocalDate.now() : null;
                long credited = chipsToday.getOrDefault(day, 0L) + value;
                String error = nick == null ? "not_found"
                    : last != null && System.currentTimeMillis() - last < throttleMs ? "throttled"
                    : !linked.contains(nick) ? "nick_not_linked"
                    : frozen.contains(nick) ? "frozen"
                    : !pay ? (value > maxBalance ? "balance_too_high" : null)
                    : value > maxAmount ? "amount_too_high"
                    : credited > dailyCap ? "daily_cap_exceeded" : null;
                if (error != null) {
                    code = Map.of("not_found", 404, "nick_not_linked", 404, "frozen", 403, "throttled", 429).getOrDefault(error, 400);
                    answer = "{\"error\":\"" + error + "\"}";
                } else {
                    if (pay) chipsToday.put(day, credited); else balances.put(nick, value);
                    code = 200;
                    answer = "{\"ok\":true,\"" + (pay ? "chips_today\":" + credited : "balance\":" + value) + "}";
                }
            } catch (RuntimeException e) {
                answer = "{\"error\":\"bad_request\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " " + path + " " + request + " -> " + code + " " + answer);
        });
        server.start();
        System.out.println("VPS replacement listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
