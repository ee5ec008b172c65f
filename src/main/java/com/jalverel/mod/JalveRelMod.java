package com.jalverel.mod;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_642;

public class JalveRelMod implements ClientModInitializer {

    // ═════════════════════════════════════════════════════════════════
    //  Configuración: dirección del VPS (propiedad jalverel.api) y servers donde actúa el mod
    // ═════════════════════════════════════════════════════════════════
    private static final String API_URL = System.getProperty("jalverel.api", "http://203.0.113.10:7832");

    // Dominios (sin protocolo) donde el mod SÍ actúa. Vacío = todos.
    // Match por substring (case-insensitive) contra el address del server.
    // Ejemplo: "server.example" matchea mc.server.example, play.server.example...
    private static final String[] ALLOWED_HOSTS = {
        "mc.server.example",
        "server.example"
    };

    // Patrón de balance del server ("Tu saldo es $1.000.000"), desde el inicio del mensaje.
    // Captura el número con sus puntos/comas; la limpieza de separadores
    // de miles y de un posible "<sep>XX" final de centavos se hace en código.
    private static final Pattern BALANCE_PATTERN = Pattern.compile(
        "^Tu saldo es\\s*\\$?\\s*([\\d][\\d.,]*)\\s*$",
        Pattern.CASE_INSENSITIVE
    );

    // Solo registramos `/pay <nick> <N> casino` exacto. Grupo 1 = nick,
    // grupo 2 = cantidad, separados por uno o más espacios.
    private static final Pattern PAY_CASINO_PATTERN = Pattern.compile(
        "^pay\\s+([A-Za-z0-9_]{3,16})\\s+(\\d{1,15})\\s+casino$",
        Pattern.CASE_INSENSITIVE
    );

    // Si el jugador manda /bal, /balance, /money o /dinero, abrimos una
    // ventana de 10s para leer la respuesta del server.
    private static final Pattern BALANCE_CMD = Pattern.compile(
        "^(balance|bal|money|dinero)$",
        Pattern.CASE_INSENSITIVE
    );
    private static final long BALANCE_WINDOW_MS = 10_000;

    // ═════════════════════════════════════════════════════════════════
    //  Estado del componente
    // ═════════════════════════════════════════════════════════════════
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();
    private final Gson gson = new Gson();

    private volatile long balanceRequestedAt = 0;
    private volatile boolean enabled = true;

    @Override
    public void onInitializeClient() {
        enabled = loadEnabled();

        // 1) Escuchar mensajes del CHAT del server
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            handleIncoming(message);
            return true; // true = permitir que el mensaje sea visible
        });

        // 2) Cuando el jugador ejecuta un comando
        ClientSendMessageEvents.ALLOW_COMMAND.register((command) -> handleOutgoingCommand(command));
    }

    // ═════════════════════════════════════════════════════════════════
    //  Manejo del CHAT entrante (respuesta del /balance del server)
    // ═════════════════════════════════════════════════════════════════
    private void handleIncoming(class_2561 message) {
        if (!enabled || !isOnAllowedServer()) return;

        String plain = message.getString();
        if (plain == null) return;
        plain = plain.trim();
        if (plain.isEmpty()) return;

        // Ignora cualquier mensaje que empiece por "<" (chat de jugadores,
        // formato "<Nick> ...").
        if (plain.startsWith("<")) return;

        long age = System.currentTimeMillis() - balanceRequestedAt;
        if (age <= 0 || age > BALANCE_WINDOW_MS) return;

        Matcher m = BALANCE_PATTERN.matcher(plain);
        if (!m.find()) return;

        String raw = m.group(1);
        // Quitamos puntos/comas al final por si quedó algo trailing.
        raw = raw.replaceAll("[.,]+$", "");

        // Heurística para saber si el último separador es decimal o de miles:
        // si después del último separador quedan 1 o 2 DÍGITOS y nada más,
        // se interpreta como centavos y se descarta (",00" / ".00").
        // En cualquier otro caso el separador es de miles y se quita.
        int lastSep = Math.max(raw.lastIndexOf('.'), raw.lastIndexOf(','));
        if (lastSep > 0) {
            String tail = raw.substring(lastSep + 1);
            if (tail.length() >= 1 && tail.length() <= 2
                && tail.chars().allMatch(Character::isDigit)) {
                raw = raw.substring(0, lastSep);
            }
        }

        // Quitamos cualquier separador que haya quedado en el número.
        String cleaned = raw.replaceAll("[.,]", "");
        long balance;
        try {
            balance = Long.parseLong(cleaned);
        } catch (NumberFormatException e) {
            return;
        }
        if (balance < 0) return;

        String name = getLocalPlayerName();
        if (name == null) return;

        // Cerramos la ventana — sólo procesamos la PRIMERA respuesta.
        balanceRequestedAt = 0;

        JsonObject body = new JsonObject();
        body.addProperty("player", name);
        body.addProperty("balance", balance);
        body.addProperty("raw", plain);

        sendAsync("/balance", gson.toJson(body), "balance $" + format(balance));
    }

    // ═════════════════════════════════════════════════════════════════
    //  Manejo de comandos salientes (jugador teclea /algo)
    //  → Devolver false cancela el envío al server.
    // ═════════════════════════════════════════════════════════════════
    private boolean handleOutgoingCommand(String command) {
        if (command == null) return true;
        String cmd = command.trim();

        // 1) Comandos internos del mod, siempre disponibles.
        if (cmd.equalsIgnoreCase("jalverel") || cmd.equalsIgnoreCase("jalverel on")
            || cmd.equalsIgnoreCase("jalverel off")) {
            handleToggleCommand(cmd);
            return false; // No pasamos /jalverel al server real
        }

        // 2) Si está apagado o no estamos en un server permitido, todo lo
        //    demás pasa tal cual (cero interferencia).
        if (!enabled || !isOnAllowedServer()) return true;

        // 3) /bal|/balance|/money|/dinero → armamos ventana para capturar
        //    la respuesta del server y enviarla al VPS.
        if (BALANCE_CMD.matcher(cmd).matches()) {
            balanceRequestedAt = System.currentTimeMillis();
            // El comando SI se envía al server (para que el server mande la
            // respuesta y nosotros la leamos en el chat entrante).
            return true;
        }

        // 4) "/pay <nick> <N> casino" → convertimos en 2 ops:
        //    a) Mandamos al server el pay puro "/pay nick N".
        //    b) Le avisamos al VPS para que credite las fichas en Discord.
        Matcher m = PAY_CASINO_PATTERN.matcher(cmd);
        if (m.matches()) {
            String toNick = m.group(1);
            long amount;
            try { amount = Long.parseLong(m.group(2)); }
            catch (NumberFormatException e) { chat("§c[JalveRel] Cantidad inválida."); return false; }
            if (amount <= 0) { chat("§c[JalveRel] La cantidad debe ser positiva."); return false; }

            String fromNick = getLocalPlayerName();
            if (fromNick == null) { chat("§c[JalveRel] No estás conectado."); return false; }

            // 4a) Mandamos el pay al server REAL.
            class_310.method_1551().method_1562()
                .method_45731("pay " + toNick + " " + amount);

            // 4b) Avisamos al VPS para acreditar las fichas.
            JsonObject body = new JsonObject();
            body.addProperty("from", fromNick);
            body.addProperty("to", toNick);
            body.addProperty("amount", amount);
            sendAsync("/pay-casino", gson.toJson(body),
                "/pay " + toNick + " " + amount + " + " + amount + " fichas Discord");

            chat("§6[JalveRel]§r Enviado §e" + amount + "$§r a §e" + toNick
                + "§r + §e" + amount + " fichas§r a su Discord.");
            return false; // No pasamos el /pay original (lo hicimos nosotros).
        }

        return true;
    }

    private void handleToggleCommand(String cmd) {
        if (cmd.equalsIgnoreCase("jalverel on")) {
            enabled = true; saveEnabled(true);
            chat("§6[JalveRel]§r §aActivado.§r Sync con Discord ON.");
        } else if (cmd.equalsIgnoreCase("jalverel off")) {
            enabled = false; saveEnabled(false);
            chat("§6[JalveRel]§r §cDesactivado.§r No se envía nada al VPS.");
        } else {
            chat("§6[JalveRel]§r Estado: " + (enabled ? "§aACTIVO" : "§cDESACTIVADO"));
            class_642 info = class_310.method_1551().method_1558();
            String host = info != null && info.field_3761 != null ? info.field_3761 : "(sin server)";
            boolean allowed = isOnAllowedServer();
            chat("§7Server: §f" + host + "§7 — " + (allowed ? "§a✓ activo aquí" : "§c✗ no activo en este server"));
            if (!allowed) chat("§7Hosts permitidos: " + String.join(", ", ALLOWED_HOSTS));
            chat("§7Usa §f/jalverel on§7 o §f/jalverel off§7 para cambiar.");
            chat("§7Privacidad: solo envía tu nick MC y balance/transacciones al VPS de JalveRel.");
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Helpers de utilidad (nick, host, chat, red, formato, config)
    // ═════════════════════════════════════════════════════════════════
    private String getLocalPlayerName() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return null;
        String n = mc.field_1724.method_7334().getName();
        if (n == null || n.length() < 3 || n.length() > 16) return null;
        return n.matches("[A-Za-z0-9_]+") ? n : null;
    }

    private boolean isOnAllowedServer() {
        if (ALLOWED_HOSTS.length == 0) return true; // sin filtro = todo OK
        class_642 info = class_310.method_1551().method_1558();
        if (info == null || info.field_3761 == null) return false;
        String host = info.field_3761.toLowerCase();
        for (String h : ALLOWED_HOSTS) {
            if (host.contains(h.toLowerCase())) return true;
        }
        return false;
    }

    private void chat(String msg) {
        class_310.method_1551().execute(() -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1705.method_1743().method_1812(class_2561.method_43470(msg));
            }
        });
    }

    private void sendAsync(String path, String jsonBody, String label) {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(API_URL + path))
            .header("Content-Type", "application/json")
            .header("User-Agent", "JalveRel-Mod/1.0")
            .timeout(Duration.ofSeconds(10))
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
            .build();

        http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenAccept(r -> handleResponse(r, label))
            .exceptionally(e -> {
                chat("§c[JalveRel]§r No se pudo contactar con el VPS.");
                return null;
            });
    }

    private void handleResponse(HttpResponse<String> r, String label) {
        int code = r.statusCode();
        String body = r.body() == null ? "" : r.body();
        if (code == 200) {
            chat("§a[JalveRel]§r ✓ " + label + " sincronizado.");
        } else if (code == 429) {
            // Throttle silencioso — evita spammear el chat con avisos.
        } else if (code == 404 && body.contains("nick_not_linked")) {
            chat("§c[JalveRel]§r Tu nick MC no está vinculado en Discord. "
                + "Usa §f/vincular " + getLocalPlayerName() + "§r en Discord.");
        } else if (code == 403 && body.contains("frozen")) {
            chat("§c[JalveRel]§r Tu cuenta está congelada por un admin. Contacta con staff.");
        } else if (code == 400 && body.contains("balance_too_high")) {
            chat("§c[JalveRel]§r Balance fuera de rango. Bloqueado por seguridad.");
        } else if (code == 400 && body.contains("amount_too_high")) {
            chat("§c[JalveRel]§r Cantidad demasiado alta para /pay casino.");
        } else if (code == 400 && body.contains("daily_cap_exceeded")) {
            chat("§c[JalveRel]§r Cap diario de fichas alcanzado para este nick.");
        } else {
            chat("§c[JalveRel]§r Error " + code + ".");
        }
    }

    private static String format(long n) {
        return String.format("%,d", n).replace(',', '.');
    }

    private boolean loadEnabled() {
        try {
            Path p = configPath();
            if (!Files.exists(p)) return true;
            String s = Files.readString(p).trim().toLowerCase();
            return !s.equals("off");
        } catch (Exception e) { return true; }
    }

    private void saveEnabled(boolean v) {
        try {
            Path p = configPath();
            if (p.getParent() != null) Files.createDirectories(p.getParent());
            Files.writeString(p, v ? "on" : "off");
        } catch (Exception ignored) {}
    }

    private Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("jalverel.cfg");
    }
}
