// Example: does the Paper server's part (on the stand-in of stubs/) and the client mod's encoding,
// so a person can drive the plugin from standard input. Not part of the plugin jar; see README.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.lansarex.paper.LansaRexProtocol;
import net.lansarex.paper.PaperLansaRexPlugin;
import org.bukkit.StandInServer;
import org.bukkit.entity.Player;

public class LocalServer {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[log %4$s] %5$s%n");
        StandInServer server = new StandInServer();
        PaperLansaRexPlugin plugin = (PaperLansaRexPlugin) server.loadPlugin();
        server.enable(plugin);
        System.out.println("Type '<player> join', '<player> quit', '<player> <PACKET> [args...]' or '<player> group <chat> <text...>'.");

        Map<String, Player> players = new LinkedHashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (System.console() == null) System.out.println("> " + line); // echo piped input
            List<String> words = split(line);
            if (words.size() < 2) continue;
            String name = words.get(0), command = words.get(1);
            Player player = players.get(name);
            if (command.equals("join")) {
                players.put(name, server.join(name));
            } else if (player == null) {
                System.out.println("  " + name + " is not connected; type '" + name + " join' first.");
            } else if (command.equals("quit")) {
                server.quit(player);
            } else if (command.equals("group") && words.size() > 3) {
                plugin.getManager().handleGroupMessage(player, words.get(2), String.join(" ", words.subList(3, words.size())));
            } else {
                Integer id = packetId(command);
                if (id == null) {
                    System.out.println("  unknown packet " + command);
                    continue;
                }
                LansaRexProtocol.Builder out = new LansaRexProtocol.Builder().writeByte(id);
                for (String arg : words.subList(2, words.size())) {
                    if (arg.equals("true") || arg.equals("false")) out.writeBool(arg.equals("true"));
                    else out.writeString(arg);
                }
                server.send(player, PaperLansaRexPlugin.CHANNEL, out.toBytes());
            }
            for (Map.Entry<String, Player> e : players.entrySet()) {
                for (byte[] payload : e.getValue().takeReceived()) {
                    System.out.println("  " + e.getKey() + " <- " + decode(payload));
                }
            }
        }
        server.disable(plugin);
    }

    /** Words split on spaces; double quotes hold a string with spaces, and "" is the empty string. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            } else if (c == ' ' && !quoted) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    /** A LansaRexProtocol constant name or a number, such as 1 or 0x0F. */
    static Integer packetId(String command) {
        try {
            // Looks up a public field of that name and reads it as an int; a missing name or a
            // field whose type getInt cannot widen to int falls through to number parsing.
            return LansaRexProtocol.class.getField(command).getInt(null);
        } catch (ReflectiveOperationException | IllegalArgumentException notAName) {
            try {
                // Integer.decode takes decimal, 0x, 0X or # hexadecimal and a leading 0 as octal,
                // so 010 gives 8, not 10.
                return Integer.decode(command);
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }
    }

    static String decode(byte[] payload) {
        // Starts at 1 to skip the id byte; each reader advances this shared cursor, so the reads
        // must follow the order in which the fields were written.
        AtomicInteger pos = new AtomicInteger(1);
        switch (payload[0]) {
            case LansaRexProtocol.MESSAGE:
                // On the wire a message is sender, text, kind; the kind is read third but printed
                // first.
                String sender = LansaRexProtocol.readString(payload, pos), text = LansaRexProtocol.readString(payload, pos);
                return "MESSAGE [" + LansaRexProtocol.readString(payload, pos) + "] " + sender + ": " + text;
            case LansaRexProtocol.PLAYER_LIST_RESPONSE:
                return "PLAYER_LIST_RESPONSE " + LansaRexProtocol.readStringList(payload, pos);
            case LansaRexProtocol.CHAT_LIST_RESPONSE:
                return "CHAT_LIST_RESPONSE " + LansaRexProtocol.readStringList(payload, pos);
            case LansaRexProtocol.MUTED_LIST:
                return "MUTED_LIST " + LansaRexProtocol.readStringList(payload, pos);
            case LansaRexProtocol.CHAT_STATE:
                // String concatenation evaluates left to right, so the four reads happen in wire
                // order: name, public flag, members, noChat flag.
                return "CHAT_STATE name=\"" + LansaRexProtocol.readString(payload, pos)
                        + "\" public=" + LansaRexProtocol.readBool(payload, pos)
                        + " members=" + LansaRexProtocol.readStringList(payload, pos)
                        + " noChat=" + LansaRexProtocol.readBool(payload, pos);
            default:
                // Any other id prints in hex with the total length, id byte included.
                return String.format("payload 0x%02X (%d bytes)", payload[0], payload.length);
        }
    }
}
