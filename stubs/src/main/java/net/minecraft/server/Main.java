// Stand-in for Minecraft 1.21.1's dedicated server entry point: java net.minecraft.server.Main PACK.json
// starts the server with the pack, runs each line of standard input as a console command, then stops.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Main PACK.json");
            System.exit(2);
        }
        MinecraftServer server;
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            server = new MinecraftServer(JsonParser.parseReader(reader).getAsJsonObject());
        }
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = console.readLine()) != null) {
            if (!line.isBlank()) {
                server.runConsoleCommand(line.trim());
            }
        }
        // End of input stops the server here; the real dedicated server keeps running.
        server.stop();
    }
}
