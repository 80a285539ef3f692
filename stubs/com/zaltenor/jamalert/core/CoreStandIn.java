// Stand-in (stubs/) for the home-automation core ("JNI" in the code) that connects to the app's
// data and log ports. Plain Java, no Android APIs; run as a program or used from a test.
package com.zaltenor.jamalert.core;

import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Connects as a client to the app's data port and log port on 127.0.0.1. Lines go to the data
 * port (commands) or the log port (log lines the app lists newest first); the lines the app sends
 * on the data port are queued, and "SCRIPT:..." lines are answered as the core's script engine
 * does: "droidcmd [X]" with the line X, "droidtts [X]" with TTSMSG, "droidprint ... [X]" with
 * WRITETEXT (a "dlyN" clause is not waited for).
 */
public class CoreStandIn {
    private static final String END = new String("end of data port");

    private final int dataPort;
    private final int logPort;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private Socket dataSocket;
    private Socket logSocket;

    public CoreStandIn(int dataPort, int logPort) {
        this.dataPort = dataPort;
        this.logPort = logPort;
    }

    /** Connects to both ports, retrying until the app listens, and starts reading the data port. */
    public void connect() throws InterruptedException {
        dataSocket = connectTo(dataPort);
        logSocket = connectTo(logPort);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readDataPort();
            }
        }, "core-standin-read");
        reader.setDaemon(true);
        reader.start();
    }

    private static Socket connectTo(int port) throws InterruptedException {
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
    }

    private void readDataPort() {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(dataSocket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                received.add(line);
                String answer = scriptAnswer(line);
                if (answer != null) {
                    send(answer);
                }
            }
        } catch (IOException e) {
            System.err.println("core stand-in: data port: " + e);
        }
        received.add(END);
    }

    // the app draws no CLEARITEM: the core clears the text slot, or fills it with the given colour
    private static String clearItem(String command) {
        if (!command.startsWith("CLEARITEM:")) return command;
        String[] item = command.substring(10).split(" color ");
        return item.length > 1 ? "FILLTEXT:" + item[0] + " " + item[1] : "DELETETEXT:" + item[0];
    }

    /**
     * The core's answer to a line holding "SCRIPT:": X of "droidcmd ... [X]", "TTSMSG:X" of
     * "droidtts ... [X]", and of "droidprint ... num x y size [center] [color] [X]" the line
     * "WRITETEXT:num:X ; size ; x ; y ; color ; 0[:center]" (color WHITE when absent; percentages
     * are passed as plain numbers); otherwise null.
     */
    static String scriptAnswer(String line) {
        int script = line.indexOf("SCRIPT:");
        int cmd = script < 0 ? -1 : line.indexOf("droidcmd", script);
        int open = cmd < 0 ? -1 : line.indexOf('[', cmd);
        int close = line.lastIndexOf(']');
        if (open >= 0 && close >= open) return clearItem(line.substring(open + 1, close));
        open = script < 0 ? -1 : line.indexOf('[', script);
        if (open < 0 || close < open) return null;
        String head = line.substring(script + 7, open).trim();
        String text = line.substring(open + 1, close);
        if (head.startsWith("droidtts")) return "TTSMSG:" + text;
        if (!head.startsWith("droidprint")) return null;
        List<String> args = new ArrayList<String>();
        for (String arg : head.substring(10).trim().split("\\s+")) {
            if (!arg.startsWith("dly")) args.add(arg.replace("%", ""));
        }
        if (args.size() < 4) return null;
        boolean center = args.size() > 4 && args.get(4).equals("center");
        int colorAt = center ? 5 : 4;
        String color = args.size() > colorAt ? args.get(colorAt) : "WHITE";
        return "WRITETEXT:" + args.get(0) + ":" + text + " ; " + args.get(3) + " ; " + args.get(1) + " ; "
                + args.get(2) + " ; " + color + " ; 0" + (center ? ":center" : "");
    }

    /** Sends one newline-terminated line on the data port. */
    public void send(String line) throws IOException {
        write(dataSocket, line);
    }

    /** Sends one newline-terminated line on the log port. */
    public void sendLog(String line) throws IOException {
        write(logSocket, line);
    }

    private static void write(Socket socket, String line) throws IOException {
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** The next line the app sent, waiting up to timeoutMs; null on timeout or once the app closed. */
    public String nextLine(long timeoutMs) throws InterruptedException {
        String line = received.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (line == END) {
            received.add(END);
            return null;
        }
        return line;
    }

    public void close() throws IOException {
        if (dataSocket != null) dataSocket.close();
        if (logSocket != null) logSocket.close();
    }

    /**
     * Usage: CoreStandIn [--send LINE]... ; ports from PortConfig.load() (index 0 data, 1 log).
     * Each stdin line goes to the data port, or to the log port when it starts with "log:".
     */
    public static void main(String[] args) throws Exception {
        int[] ports = PortConfig.load();
        final CoreStandIn core = new CoreStandIn(ports[0], ports[1]);
        System.out.println("core stand-in: connecting to data port " + ports[0] + ", log port " + ports[1]);
        core.connect();
        System.out.println("core stand-in: connected");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--send")) core.send(args[++i]);
        }
        Thread input = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
                    String line;
                    while ((line = stdin.readLine()) != null) {
                        if (line.startsWith("log:")) core.sendLog(line.substring(4));
                        else core.send(line);
                    }
                } catch (IOException e) {
                    System.err.println("core stand-in: " + e);
                }
            }
        }, "core-standin-stdin");
        input.setDaemon(true);
        input.start();
        String line;
        while ((line = core.nextLine(Long.MAX_VALUE)) != null) {
            System.out.println("app> " + line);
        }
        System.out.println("core stand-in: the app closed the data port");
        core.close();
    }
}
