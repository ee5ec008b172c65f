package com.jalverel.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in client, which loads the mod from fabric.mod.json, and types into it. */
class JalveRelModTest {
    /**
     * NO_VPS is a local port where no test starts a VPS, so any request to it fails to connect.
     * ALLOWED is one of the hosts the status command lists as allowed.
     */
    static final String NO_VPS = "http://127.0.0.1:9", ALLOWED = "mc.server.example";
    /**
     * These are the three lines the client prints when the mod lets everything through: /bal is
     * sent, the balance message is shown in chat, and the casino pay reaches the server unchanged.
     */
    static final List<String> PASSED = List.of("[to server] /bal", "[chat] Tu saldo es $5", "[to server] /pay Alex 5 casino");

    /**
     * Every test gets a new directory, so the config a test saves can't leak into another. Both
     * the client and the VPS run in it.
     */
    @TempDir
    Path gameDir;

    @AfterEach
    void stop() {
        // Ends every client and VPS the test started, so no process and no bound port outlives the
        // test.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
    }

    @Test
    void loadReadsOffFromTheConfig() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/jalverel.cfg"), "off\n");
        client(NO_VPS, "Steve", ALLOWED, "/jalverel").expect("Estado: DESACTIVADO");
    }

    @Test
    void statusTellsWhereTheModActsAndStaysOffTheServer() throws Exception {
        // Index 2 of the status output is left unchecked. Only the first two lines and the privacy
        // line at index 3 are pinned.
        List<String> here = client(NO_VPS, "Steve", "play.server.example", "/jalverel").rest();
        assertEquals(List.of("[chat] [JalveRel] Estado: ACTIVO", "[chat] Server: play.server.example — ✓ activo aquí"), here.subList(0, 2));
        assertTrue(here.get(3).startsWith("[chat] Privacidad:"));
        List<String> elsewhere = client(NO_VPS, "Steve", "mc.other.net", "/jalverel").rest();
        assertEquals(List.of("[chat] Server: mc.other.net — ✗ no activo en este server",
            "[chat] Hosts permitidos: mc.server.example, server.example"), elsewhere.subList(1, 3));
        // This pins the whole output: four lines on the allowed server and five elsewhere, where
        // the extra line lists the allowed hosts. So no "[to server] /jalverel" line can hide
        // among them.
        assertEquals(4 + 5, here.size() + elsewhere.size()); // and nothing went to the server
    }

    @Test
    void switchIsSavedAndWhileOffEverythingPassesThrough() throws Exception {
        Proc vps = vps("--linked", "Steve");
        Proc off = client(vps.url, "Steve", ALLOWED, "/jalverel off", "/bal", "Tu saldo es $5", "/pay Alex 5 casino");
        // With an empty text, line returns the first line after the loader line, which is the
        // answer to /jalverel off.
        assertEquals("[chat] [JalveRel] Desactivado. No se envía nada al VPS.", off.line(""));
        assertEquals(PASSED, off.rest());
        // The file is compared exactly, so the mod saves "off" with no trailing newline.
        assertEquals("off", Files.readString(gameDir.resolve("config/jalverel.cfg")));
        // vps() already used up the listening line, so an empty rest means no request reached the
        // VPS.
        assertEquals(List.of(), vps.rest());

        // A second client in the same game directory reads the saved "off" before it is switched
        // back on.
        client(NO_VPS, "Steve", ALLOWED, "/jalverel", "/jalverel on").expect("DESACTIVADO").expect("Activado.");
        assertEquals("on", Files.readString(gameDir.resolve("config/jalverel.cfg")));
    }

    @Test
    void balanceAnswerIsSyncedToTheVps() throws Exception {
        Proc vps = vps("--linked", "Steve");
        // The dots are thousand separators: $1.234.567 is read as 1234567.
        Proc game = client(vps.url, "Steve", ALLOWED, "/bal", "Tu saldo es $1.234.567");
        assertEquals("[to server] /bal", game.line(""));
        assertEquals("[chat] [JalveRel] ✓ balance $1.234.567 sincronizado.", game.line("sincronizado"));
        assertTrue(vps.line("POST /balance").endsWith("-> 200 {\"ok\":true,\"balance\":1234567}"));
    }

    @Test
    void payCasinoPaysOnTheServerAndCreditsTheChips() throws Exception {
        Proc vps = vps("--linked", "Steve");
        Proc game = client(vps.url, "Steve", ALLOWED, "/pay Alex 500 casino");
        // The word casino is stripped before the pay reaches the game server, and the chips go to
        // the VPS separately.
        assertEquals("[to server] /pay Alex 500", game.line(""));
        game.expect("Enviado 500$ a Alex + 500 fichas a su Discord.").expect("✓ /pay Alex 500 + 500 fichas Discord sincronizado.");
        assertTrue(vps.line("POST /pay-casino").endsWith("\"to\":\"Alex\",\"amount\":500} -> 200 {\"ok\":true,\"chips_today\":500}"));
    }

    @Test
    void eachVpsAnswerHasItsChatMessage() throws Exception {
        // With these limits: balances up to 5,000,000, pays up to 1000, 1500 chips per receiver
        // per day, and one request per path and nick per minute.
        Proc vps = vps("--linked", "Steve,Carl,Dave,Alex", "--frozen", "Alex", "--max-balance", "5000000",
            "--max-amount", "1000", "--daily-cap", "1500", "--throttle-ms", "60000");
        // 1000 is within both the amount limit and the daily cap, so Bob now has 1000 chips today.
        Proc steve = client(vps.url, "Steve", ALLOWED, "/pay Bob 1000 casino").expect("✓ /pay Bob 1000");
        steve.type("/bal", "Tu saldo es $9.000.000").expect("Balance fuera de rango. Bloqueado por seguridad.");
        // The rejected request above was still recorded, so this one comes within the 60 s
        // throttle and gets 429.
        steve.type("/bal", "Tu saldo es $5");
        vps.expect("-> 429");
        // A throttled answer adds no chat line. Steve sees only his command and the server's
        // message.
        assertEquals(PASSED.subList(0, 2), steve.rest());

        client(vps.url, "Carl", ALLOWED, "/pay Bob 2000 casino").expect("Cantidad demasiado alta para /pay casino.");
        // Bob already has 1000 chips today, and 1000 + 1000 = 2000 is over the 1500 cap.
        client(vps.url, "Dave", ALLOWED, "/pay Bob 1000 casino").expect("Cap diario de fichas alcanzado para este nick.");
        client(vps.url, "Alex", ALLOWED, "/bal", "Tu saldo es $1").expect("Tu cuenta está congelada por un admin.");
        client(vps.url, "Nobody", ALLOWED, "/bal", "Tu saldo es $1").expect("Usa /vincular Nobody en Discord.");
        // With /x added to the base URL, the request misses /balance. The VPS answers 404
        // not_found, which the mod shows only as the code.
        client(vps.url + "/x", "Steve", ALLOWED, "/bal", "Tu saldo es $1").expect("[JalveRel] Error 404.");
        client(NO_VPS, "Steve", ALLOWED, "/bal", "Tu saldo es $1").expect("No se pudo contactar con el VPS.");
    }

    @Test
    void onAnotherServerOrNoneNothingIsReadOrSent() throws Exception {
        Proc vps = vps("--linked", "Steve");
        assertEquals(PASSED, client(vps.url, "Steve", "mc.other.net", "/bal", "Tu saldo es $5", "/pay Alex 5 casino").rest());
        // An empty address gives the client no server entry at all.
        assertEquals(PASSED, client(vps.url, "Steve", "", "/bal", "Tu saldo es $5", "/pay Alex 5 casino").rest());
        assertEquals(List.of(), vps.rest());
    }

    @Test
    void onlyTheFirstServerAnswerAfterBalIsReadWithoutSeparatorsOrCents() throws Exception {
        // With a throttle of 0, each /bal in the loop is posted without being rejected.
        Proc vps = vps("--linked", "Steve", "--throttle-ms", "0");
        // A balance message before any /bal, and player chat lines after one, are not taken as the
        // balance answer.
        Proc game = client(vps.url, "Steve", ALLOWED, "Tu saldo es $1", "/bal", "<Bob> Tu saldo es $2", "[VIP] Bob: Tu saldo es $2");
        // Both separators are dropped and any cents cut: "$1.234.567,00" becomes 1234567,
        // "$2,500,000.5" becomes 2500000, and "$1.000." becomes 1000.
        for (String[] answer : new String[][] {{"$1.234.567,00", "1234567"}, {"$2,500,000.5", "2500000"}, {"$1.000.", "1000"}}) {
            game.type("/bal", "Tu saldo es " + answer[0], "Tu saldo es $4");
            // The trailing comma makes this an exact match, so 1234567 can't also pass for
            // 12345678.
            assertTrue(vps.line("POST /balance").contains("\"balance\":" + answer[1] + ","), answer[0]);
        }
        // Only one post per /bal: the "$4" message after each answer was never sent.
        assertEquals(List.of(), vps.rest());
    }

    @Test
    void otherPayFormsPassAndBadCasinoPaysStop() throws Exception {
        Proc vps = vps("--linked", "Steve,Al");
        // Only "/pay Alex 0 casino" is stopped before it reaches the server. The other three pass
        // unchanged and post nothing to the VPS.
        assertEquals(List.of("[to server] /pay Alex 5", "[to server] /pay Alex 5 casino now", "[to server] /pay Al 5 casino",
                "[chat] [JalveRel] La cantidad debe ser positiva."),
            client(vps.url, "Steve", ALLOWED, "/pay Alex 5", "/pay Alex 5 casino now", "/pay Al 5 casino", "/pay Alex 0 casino").rest());
        assertEquals(List.of("[chat] [JalveRel] No estás conectado."), client(vps.url, "Al", ALLOWED, "/pay Alex 5 casino").rest());
        assertEquals(List.of(), vps.rest());
    }

    /** The stand-in client with the mod loaded, as player on server, then typed lines. */
    Proc client(String api, String player, String server, String... lines) throws Exception {
        // The mod gets the VPS base URL as the jalverel.api system property. No game directory is
        // passed, so the client uses its working directory, which Proc sets to gameDir.
        Proc client = new Proc("-Djalverel.api=" + api, "net.minecraft.class_310", player, server);
        // Consumes the loader line so that line("") and rest() only see output caused by the typed
        // lines. Fails after 10 s if no mod was loaded.
        client.expect("[loader] ");
        return client.type(lines);
    }

    Proc vps(String... options) throws Exception {
        // Port 0 lets the system pick a free port, so tests don't clash over a fixed one.
        List<String> command = new ArrayList<>(List.of("vps.VpsReplacement", "--port", "0"));
        command.addAll(List.of(options));
        Proc vps = new Proc(command.toArray(String[]::new));
        String listening = vps.line("listening on ");
        // The URL is cut from the printed line because only the VPS knows which port it got.
        vps.url = listening.substring(listening.indexOf("http://"));
        return vps;
    }

    /** A program run on the tests' classpath in the game directory, its output read line by line. */
    final class Proc {
        final Process process;
        final PrintWriter in;
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        String url;

        Proc(String... arguments) throws Exception {
            // The child uses the same java executable and classpath as the tests, so it sees the
            // mod, the stubs and its fabric.mod.json.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
            command.addAll(List.of(arguments));
            // Standard error is merged in, so a child's stack trace lands in the same queue and
            // shows up in the output.
            process = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
            in = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
            // The thread runs until the child closes its output, and it adds each line as it
            // arrives.
            new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(out::add)).start();
        }

        /** Types each line, a moment apart, as a player would. */
        Proc type(String... lines) throws InterruptedException {
            for (String line : lines) {
                in.println(line);
                Thread.sleep(20);
            }
            return this;
        }

        /** Waits for a line that holds text, passing over the ones before it. */
        Proc expect(String text) throws InterruptedException {
            line(text);
            return this;
        }

        String line(String text) throws InterruptedException {
            // The 10 s timeout applies to each line, not to the whole search. Every line that
            // doesn't match is dropped from the queue.
            for (String line; (line = out.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(text)) return line;
            }
            // fail always throws. Its generic return type only lets it stand as the return value.
            return fail("no line with: " + text);
        }

        /** What it prints in the next half second. */
        List<String> rest() throws InterruptedException {
            Thread.sleep(500);
            List<String> lines = new ArrayList<>();
            // Takes only what is queued now. Later lines stay for the next call.
            out.drainTo(lines);
            return lines;
        }
    }
}
