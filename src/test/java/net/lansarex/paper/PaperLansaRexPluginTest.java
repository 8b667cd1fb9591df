/*
 * Drives PaperLansaRexPlugin end to end through StandInServer, acting as the client mod. Each test
 * gets a freshly loaded and enabled plugin, encodes payloads with the Builder and delivers them on
 * the plugin's channel, then decodes what each Player received into short strings. The helpers
 * build on each other: modUser connects and handshakes a player, chatOfTwo sets up an owner and an
 * accepted member, and replies drains a queue so every assertion sees only what arrived since the
 * last drain. A handler on the plugin's logger records log lines for the router checks.
 */
package net.lansarex.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.StandInServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each job driven as the server drives it: plugin loaded from plugin.yml, payloads on lansarex:main. */
class PaperLansaRexPluginTest {
    private StandInServer server;
    private PaperLansaRexPlugin plugin;
    /**
     * Raw messages from the plugin's logger, in order; getMessage gives the text without level and
     * before any parameter substitution.
     */
    private final List<String> log = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer();
        plugin = (PaperLansaRexPlugin) server.loadPlugin();
        // Added before enable, so lines logged while enabling are captured too.
        plugin.getLogger().addHandler(logHandler);
        server.enable(plugin);
    }

    @AfterEach
    void stop() {
        // disable also drops the plugin's event handlers; the log handler is removed only
        // afterwards, so lines logged while disabling still land in the list.
        server.disable(plugin);
        plugin.getLogger().removeHandler(logHandler);
    }

    // --- helpers: the client mod's side ---

    private void send(Player p, int id, Object... fields) {
        // Boolean fields go through writeBool and every other field is cast to String, so a field
        // of any other type throws ClassCastException.
        LansaRexProtocol.Builder b = new LansaRexProtocol.Builder().writeByte(id);
        for (Object f : fields) {
            if (f instanceof Boolean) b.writeBool((Boolean) f); else b.writeString((String) f);
        }
        server.send(p, PaperLansaRexPlugin.CHANNEL, b.toBytes());
    }

    /** A connected player who has sent the handshake, with its replies read. */
    private Player modUser(String name) {
        Player p = server.join(name);
        // Without the handshake the plugin answers none of this player's packets; its replies, the
        // state and muted list, are drained next so callers start from an empty queue.
        send(p, LansaRexProtocol.HANDSHAKE);
        p.takeReceived();
        return p;
    }

    /** The payloads the player received since the last call, decoded. */
    private static List<String> replies(Player p) {
        List<String> out = new ArrayList<>();
        for (byte[] b : p.takeReceived()) {
            AtomicInteger pos = new AtomicInteger(1);
            switch (b[0]) {
                case LansaRexProtocol.MESSAGE: {
                    String sender = LansaRexProtocol.readString(b, pos), text = LansaRexProtocol.readString(b, pos);
                    String kind = LansaRexProtocol.readString(b, pos);
                    // A sender of LansaRex renders as "kind: text" (system, error, invite); any
                    // other sender renders as "[kind] sender: text".
                    out.add(sender.equals("LansaRex") ? kind + ": " + text : "[" + kind + "] " + sender + ": " + text);
                    break;
                }
                case LansaRexProtocol.CHAT_STATE:
                    // An empty chat name leaves two spaces after STATE, as in EMPTY_STATE.
                    out.add("STATE " + LansaRexProtocol.readString(b, pos) + " public=" + LansaRexProtocol.readBool(b, pos)
                            + " " + LansaRexProtocol.readStringList(b, pos) + " none=" + LansaRexProtocol.readBool(b, pos));
                    break;
                default:
                    // Every other id is read as a string list and printed after its hex id, so
                    // NO_MUTES is 0x14 followed by an empty list.
                    out.add(String.format("0x%02X ", b[0]) + LansaRexProtocol.readStringList(b, pos));
            }
        }
        return out;
    }

    /**
     * What a player outside any chat receives: no name, public=true, no members and none=true.
     */
    private static final String EMPTY_STATE = "STATE  public=true [] none=true";
    private static final String NO_MUTES = "0x14 []";

    /** Alice owns the chat and bob is in it. */
    private Player[] chatOfTwo(String name, String password) {
        Player alice = modUser("alice"), bob = modUser("bob");
        // An empty password makes the chat public, yet bob still goes through invite and accept,
        // and his accept names the chat.
        send(alice, LansaRexProtocol.CREATE_REQUEST, name, password);
        send(alice, LansaRexProtocol.INVITE_REQUEST, "bob");
        send(bob, LansaRexProtocol.ACCEPT_INVITE, name);
        // Drains the setup replies so each test's assertions start from empty queues.
        alice.takeReceived();
        bob.takeReceived();
        return new Player[] {alice, bob};
    }

    // --- enable, disable, router ---

    @Test
    void handshakeRepliesStateAndMutedList_otherPacketsWaitForIt() {
        Player alice = server.join("alice");
        // Sent before the handshake: no reply comes, and the chat list after the handshake shows
        // Den was never made, so such packets are dropped, not held.
        send(alice, LansaRexProtocol.CREATE_REQUEST, "Den", "");
        send(alice, LansaRexProtocol.CHAT_LIST_REQUEST);
        assertEquals(List.of(), replies(alice));

        send(alice, LansaRexProtocol.HANDSHAKE);
        assertEquals(List.of(EMPTY_STATE, NO_MUTES), replies(alice));
        send(alice, LansaRexProtocol.CHAT_LIST_REQUEST);
        assertEquals(List.of("0x12 []"), replies(alice));
    }

    @Test
    void enableRegistersChannelOnce_disableUnregistersAndClearsChats() {
        // Enables a second time on top of the enable in start.
        server.enable(plugin);
        Player alice = modUser("alice");
        send(alice, LansaRexProtocol.CREATE_REQUEST, "Den", "");
        // Exactly three replies after the repeated enable: the system message, the state and the
        // muted list.
        assertEquals(3, replies(alice).size());

        server.disable(plugin);
        Player bob = server.join("bob");
        send(bob, LansaRexProtocol.HANDSHAKE);
        // While disabled, neither bob's handshake nor a group message produces anything for alice.
        plugin.getManager().handleGroupMessage(alice, "Den", "hi");
        assertEquals(List.of(), replies(alice));

        server.enable(plugin);
        send(alice, LansaRexProtocol.JOIN_REQUEST, "Den");
        // Alice gets an answer, so her handshake from before the disable still counts, but the
        // chat did not survive.
        assertEquals(List.of("error: There is no chat with that name."), replies(alice));
        send(bob, LansaRexProtocol.CREATE_REQUEST, "Den", "");
        // Bob's handshake sent while disabled was not recorded, so his packets are still ignored.
        assertEquals(List.of(), replies(bob));
    }

    @Test
    void routerDropsEmptyAndOversized_logsMalformedAndUnknown() {
        Player alice = modUser("alice");
        server.send(alice, PaperLansaRexPlugin.CHANNEL, new byte[0]);
        // The first two log entries come before the empty payload; nothing after them means an
        // empty payload is dropped without a log line.
        assertEquals(List.of(), log.subList(2, log.size()));

        byte[] oversized = new byte[LansaRexProtocol.MAX_PAYLOAD_BYTES + 1];
        oversized[0] = LansaRexProtocol.HANDSHAKE;
        // The HANDSHAKE id does not help: the size check refuses the payload and no replies
        // follow; the logged 65536 is MAX_PAYLOAD_BYTES + 1.
        server.send(alice, PaperLansaRexPlugin.CHANNEL, oversized);
        assertEquals(List.of(), replies(alice));
        assertEquals("Rejected oversized payload from alice: 65536 bytes", log.get(log.size() - 1));

        // A name length over the cap, and one that runs off the buffer: nothing is created.
        server.send(alice, PaperLansaRexPlugin.CHANNEL, new byte[] {LansaRexProtocol.CREATE_REQUEST, (byte) 0xFF, (byte) 0xFF});
        // A string length is two bytes, high byte first, so FF FF declares 65535 bytes, over the
        // string cap.
        assertTrue(log.get(log.size() - 1).contains("string too long: 65535"));
        server.send(alice, PaperLansaRexPlugin.CHANNEL, new byte[] {LansaRexProtocol.CREATE_REQUEST, 0, 9, 'D', 'e', 'n'});
        // Here 0, 9 declares nine bytes but only three follow; a read at the very end gives "",
        // but a declared length that runs past the end fails.
        assertTrue(log.get(log.size() - 1).contains("string overflows buffer"));
        assertEquals(List.of(), replies(alice));

        server.send(alice, PaperLansaRexPlugin.CHANNEL, new byte[] {0x30});
        // An id with no handler is logged in hex with the sender's name.
        assertEquals("Unknown payload 0x30 from alice", log.get(log.size() - 1));
    }

    @Test
    void quitLeavesChatSilently_handsOwnershipOn_lastQuitEndsChat() {
        Player[] two = chatOfTwo("Den", "");
        // The owner quits: bob receives the new state but no leave_group message.
        server.quit(two[0]);
        assertEquals(List.of("STATE Den public=true [bob] none=false", NO_MUTES), replies(two[1]));
        send(two[1], LansaRexProtocol.KICK_REQUEST, "nobody");
        // Bob gets the not-online error rather than an owner-only one, which shows ownership
        // passed to him.
        assertEquals(List.of("error: That player is not online."), replies(two[1]));

        server.quit(two[1]);
        Player carol = modUser("carol");
        send(carol, LansaRexProtocol.JOIN_REQUEST, "Den");
        assertEquals("error: There is no chat with that name.", replies(carol).get(0));
        // The same name gives the same UUID, but the earlier handshake no longer counts after
        // quitting, so nothing is answered.
        Player alice = server.join("alice"); // back, but no longer a mod user
        send(alice, LansaRexProtocol.CHAT_LIST_REQUEST);
        assertEquals(List.of(), replies(alice));
    }

    // --- chats ---

    @Test
    void createPublicAndPrivate_withItsErrors() {
        Player alice = modUser("alice"), bob = modUser("bob");
        send(alice, LansaRexProtocol.CREATE_REQUEST, "Den", "");
        // An empty password makes a public chat whose only member is its creator.
        assertEquals(List.of("system: You created the public chat 'Den'.",
                "STATE Den public=true [alice] none=false", NO_MUTES), replies(alice));
        send(alice, LansaRexProtocol.CREATE_REQUEST, "Other", "");
        // 33 characters, one over the limit of 32.
        send(bob, LansaRexProtocol.CREATE_REQUEST, "x".repeat(33), "pw");
        // Names are compared trimmed and without case, so " dEN " collides with Den.
        send(bob, LansaRexProtocol.CREATE_REQUEST, " dEN ", "pw");
        assertEquals(List.of("error: Already in a chat - leave first."), replies(alice));
        assertEquals(List.of("error: Chat name too long (max 32).",
                "error: A chat with that name already exists."), replies(bob));

        send(bob, LansaRexProtocol.CREATE_REQUEST, "Vault", "pw");
        assertEquals(List.of("system: You created the private chat 'Vault'.",
                "STATE Vault public=false [bob] none=false", NO_MUTES), replies(bob));
    }

    @Test
    void joinPublic_withItsErrors() {
        Player alice = modUser("alice"), bob = modUser("bob"), carol = modUser("carol");
        send(alice, LansaRexProtocol.CREATE_REQUEST, "Den", "");
        send(carol, LansaRexProtocol.CREATE_REQUEST, "Vault", "pw");
        alice.takeReceived();
        send(bob, LansaRexProtocol.JOIN_REQUEST, "Nowhere");
        send(bob, LansaRexProtocol.JOIN_REQUEST, "Vault");
        // DEN joins Den without regard to case; bob then gets the state and muted list twice,
        // alice once.
        send(bob, LansaRexProtocol.JOIN_REQUEST, "DEN");
        // Den again is reported as the current chat, while Vault, another chat, now gets "leave
        // first" instead of the invite error bob got outside any chat.
        send(bob, LansaRexProtocol.JOIN_REQUEST, "den");
        send(bob, LansaRexProtocol.JOIN_REQUEST, "Vault");
        assertEquals(List.of("error: There is no chat with that name.",
                "error: You have not been invited to this private chat.",
                "system: You joined the chat 'Den'.",
                "[join_group] bob: Joined the chat!",
                "STATE Den public=true [alice, bob] none=false", NO_MUTES,
                "STATE Den public=true [alice, bob] none=false", NO_MUTES,
                "error: You are already in this chat.",
                "error: Leave your current chat first."), replies(bob));
        assertEquals(List.of("[join_group] bob: Joined the chat!",
                "STATE Den public=true [alice, bob] none=false", NO_MUTES), replies(alice));
    }

    @Test
    void inviteAndAccept_withItsErrors() {
        Player alice = modUser("alice"), bob = modUser("bob");
        // Connects without a handshake, so the plugin does not treat this player as a mod user.
        server.join("noMod");
        send(alice, LansaRexProtocol.INVITE_REQUEST, "bob");
        assertEquals(List.of("error: You are not in a chat to invite someone."), replies(alice));
        send(alice, LansaRexProtocol.CREATE_REQUEST, "Vault", "pw");
        alice.takeReceived();
        send(alice, LansaRexProtocol.INVITE_REQUEST, "ghost");
        send(alice, LansaRexProtocol.INVITE_REQUEST, "noMod");
        send(alice, LansaRexProtocol.INVITE_REQUEST, "alice");
        // BOB matches bob without regard to case and the invite goes through, which makes the next
        // one a duplicate.
        send(alice, LansaRexProtocol.INVITE_REQUEST, "BOB");
        send(alice, LansaRexProtocol.INVITE_REQUEST, "bob");
        assertEquals(List.of("error: That player is not online.",
                "error: That player is not available for Privy Chat (no mod).",
                "error: That player is already in this chat.",
                "system: You invited bob to the chat.",
                "error: That player is already invited to this chat."), replies(alice));
        assertEquals(List.of("invite: You were invited to the chat 'Vault'. Open LansaRex to accept."), replies(bob));

        // The invite alone makes the private chat show in bob's chat list, before he accepts.
        send(bob, LansaRexProtocol.CHAT_LIST_REQUEST);
        // Accepting matches the chat name without regard to case.
        send(bob, LansaRexProtocol.ACCEPT_INVITE, "vault");
        assertEquals(List.of("0x12 [Vault]", "system: You joined the chat 'Vault'.",
                "[join_group] bob: Joined the chat!", "STATE Vault public=false [alice, bob] none=false", NO_MUTES,
                "STATE Vault public=false [alice, bob] none=false", NO_MUTES), replies(bob));
    }

    @Test
    void leaveHandsOwnershipOn_lastLeaverEndsChatWithEmptyState() {
        Player[] two = chatOfTwo("Den", "");
        send(two[0], LansaRexProtocol.LEAVE_REQUEST);
        // The leaver also sees its own leave_group broadcast, then the system message and the
        // empty state.
        assertEquals(List.of("[leave_group] alice: Left the chat!",
                "system: You left the chat. Leadership was transferred.", EMPTY_STATE, NO_MUTES), replies(two[0]));
        assertEquals(List.of("[leave_group] alice: Left the chat!",
                "STATE Den public=true [bob] none=false", NO_MUTES), replies(two[1]));

        send(two[1], LansaRexProtocol.KICK_REQUEST, "alice");
        // Bob now owns the chat, so the kick passes the owner check and fails the membership
        // check.
        assertEquals(List.of("error: That player is not in this chat."), replies(two[1]));
        send(two[1], LansaRexProtocol.LEAVE_REQUEST);
        assertEquals(List.of("[leave_group] bob: Left the chat!",
                "system: You left the chat. The chat was empty and has been disbanded.",
                EMPTY_STATE, NO_MUTES), replies(two[1]));
        // After the last member leaves, the chat is gone from alice's list.
        send(two[0], LansaRexProtocol.CHAT_LIST_REQUEST);
        assertEquals(List.of("0x12 []"), replies(two[0]));
    }

    @Test
    void ownerOnlyRequestsAreRefusedToMembers() {
        Player[] two = chatOfTwo("Den", "");
        // The owner check fails first for each of these requests, whatever the target.
        send(two[1], LansaRexProtocol.KICK_REQUEST, "alice");
        send(two[1], LansaRexProtocol.BAN_REQUEST, "alice");
        send(two[1], LansaRexProtocol.PROMOTE_REQUEST, "bob");
        send(two[1], LansaRexProtocol.DISBAND_REQUEST);
        send(two[1], LansaRexProtocol.CHANGE_PASSWORD, "pw");
        assertEquals(List.of("error: Only the owner can kick players.",
                "error: Only the owner can ban players.",
                "error: Only the owner can promote players.",
                "error: Only the owner can disband the chat.",
                "error: Only the owner can change the password."), replies(two[1]));
        // Refused requests send the owner nothing.
        assertEquals(List.of(), replies(two[0]));
    }

    @Test
    void kickRemovesMember() {
        Player[] two = chatOfTwo("Den", "");
        send(two[0], LansaRexProtocol.KICK_REQUEST, "bob");
        // The kicked member is left with the empty state.
        assertEquals(List.of("system: You were kicked from the chat 'Den'.", EMPTY_STATE, NO_MUTES), replies(two[1]));
        assertEquals(List.of("system: You kicked bob from the chat.",
                "STATE Den public=true [alice] none=false", NO_MUTES), replies(two[0]));
    }

    @Test
    void banRemovesMemberAndKeepsThemOut() {
        Player[] two = chatOfTwo("Den", "");
        send(two[0], LansaRexProtocol.BAN_REQUEST, "bob");
        assertEquals(List.of("system: You were banned from the chat 'Den'.", EMPTY_STATE, NO_MUTES), replies(two[1]));
        // Den is public, yet the ban still refuses the join.
        send(two[1], LansaRexProtocol.JOIN_REQUEST, "Den");
        assertEquals(List.of("error: You are banned from this chat."), replies(two[1]));
    }

    @Test
    void promoteHandsOwnershipOver() {
        Player[] two = chatOfTwo("Den", "");
        send(two[0], LansaRexProtocol.PROMOTE_REQUEST, "bob");
        // Promotion sends only these two messages, no new state.
        assertEquals(List.of("system: You promoted bob to owner."), replies(two[0]));
        assertEquals(List.of("system: You are now the owner of the chat 'Den'."), replies(two[1]));
        send(two[1], LansaRexProtocol.KICK_REQUEST, "alice");
        // Bob can now kick alice, which shows the handover took effect.
        assertEquals(List.of("system: You were kicked from the chat 'Den'.", EMPTY_STATE, NO_MUTES), replies(two[0]));
    }

    @Test
    void disbandSendsEveryMemberTheEmptyState() {
        Player[] two = chatOfTwo("Den", "");
        send(two[0], LansaRexProtocol.DISBAND_REQUEST);
        for (Player p : two) {
            // Every member, owner included, gets the same three replies.
            assertEquals(List.of("system: The chat 'Den' was disbanded.", EMPTY_STATE, NO_MUTES), replies(p));
        }
        send(two[1], LansaRexProtocol.JOIN_REQUEST, "Den");
        assertEquals(List.of("error: There is no chat with that name."), replies(two[1]));
    }

    @Test
    void removingThePasswordOpensTheChat_settingOneClosesIt() {
        Player alice = modUser("alice"), bob = modUser("bob"), carol = modUser("carol");
        send(alice, LansaRexProtocol.CREATE_REQUEST, "Den", "pw");
        send(alice, LansaRexProtocol.CHANGE_PASSWORD, "");
        // Index 3 is the fourth reply, after the three from creating the chat.
        assertEquals("system: Password removed. The chat is now public-joinable.", replies(alice).get(3));
        send(bob, LansaRexProtocol.CHAT_LIST_REQUEST);
        send(bob, LansaRexProtocol.JOIN_REQUEST, "Den");
        // The state still says public=false after the password was removed; the chat list and the
        // join without an invite are what show the chat is open.
        assertEquals(List.of("0x12 [Den]", "system: You joined the chat 'Den'.", "[join_group] bob: Joined the chat!",
                "STATE Den public=false [alice, bob] none=false", NO_MUTES,
                "STATE Den public=false [alice, bob] none=false", NO_MUTES), replies(bob));

        send(alice, LansaRexProtocol.CHANGE_PASSWORD, "new");
        send(carol, LansaRexProtocol.CHAT_LIST_REQUEST);
        send(carol, LansaRexProtocol.JOIN_REQUEST, "Den");
        // With a password set again, carol neither sees Den nor may join it.
        assertEquals(List.of("0x12 []", "error: You have not been invited to this private chat."), replies(carol));
    }

    // --- messages ---

    @Test
    void groupMessageReachesOtherMembers_notThoseWhoMutedTheSender() {
        Player[] two = chatOfTwo("Den", "pw");
        // The chat name is matched without regard to case, the sender gets its own message too,
        // and a chat with a password gives kind group_private.
        plugin.getManager().handleGroupMessage(two[0], "den", "hello");
        assertEquals(List.of("[group_private] alice: hello"), replies(two[1]));
        assertEquals(List.of("[group_private] alice: hello"), replies(two[0]));

        // The true flag mutes; the reply carries the updated muted list.
        send(two[1], LansaRexProtocol.MUTE_REQUEST, "alice", true);
        assertEquals(List.of("system: You muted alice. You will no longer see their messages.", "0x14 [alice]"),
                replies(two[1]));
        plugin.getManager().handleGroupMessage(two[0], "Den", "again");
        // Muting skips the sender's messages for this recipient only.
        assertEquals(List.of(), replies(two[1]));

        send(two[1], LansaRexProtocol.MUTE_REQUEST, "alice", false);
        assertEquals(List.of("system: You unmuted alice.", NO_MUTES), replies(two[1]));
        plugin.getManager().handleGroupMessage(two[0], "Den", "back");
        assertEquals(List.of("[group_private] alice: back"), replies(two[1]));
    }

    @Test
    void chatMirrorReachesOtherMembersOfPublicChatsOnly() {
        Player[] two = chatOfTwo("Den", "");
        send(two[0], LansaRexProtocol.CHAT_MIRROR, "hi all");
        // Other members get kind normal_mirror while the sender's own copy is group_public.
        assertEquals(List.of("[normal_mirror] alice: hi all"), replies(two[1]));
        assertEquals(List.of("[group_public] alice: hi all"), replies(two[0]));

        // Disbanding and then creating Vault with a password puts alice in a private chat.
        send(two[0], LansaRexProtocol.DISBAND_REQUEST);
        send(two[0], LansaRexProtocol.CREATE_REQUEST, "Vault", "pw");
        two[0].takeReceived();
        send(two[0], LansaRexProtocol.CHAT_MIRROR, "hi");
        assertEquals(List.of("error: Mirroring only works in public chats."), replies(two[0]));
    }

    @Test
    void playerListNamesEveryOnlinePlayer() {
        Player alice = modUser("alice");
        server.join("noMod");
        send(alice, LansaRexProtocol.PLAYER_LIST_REQUEST);
        // Every online player is listed, including those without the mod, here in the order they
        // connected.
        assertEquals(List.of("0x11 [alice, noMod]"), replies(alice));
    }

    @Test
    void chatListShowsOnlyChatsThePlayerMaySee() {
        Player alice = modUser("alice"), bob = modUser("bob"), carol = modUser("carol");
        send(alice, LansaRexProtocol.CREATE_REQUEST, "Den", "");
        send(bob, LansaRexProtocol.CREATE_REQUEST, "Vault", "pw");
        send(carol, LansaRexProtocol.CHAT_LIST_REQUEST);
        // Carol sees the public chat but not the private one she was never invited to.
        assertEquals(List.of("0x12 [Den]"), replies(carol));
        send(bob, LansaRexProtocol.CHAT_LIST_REQUEST);
        // Index 3 skips bob's three replies from creating Vault; the two chats may come in either
        // order.
        assertTrue(replies(bob).get(3).matches("0x12 \\[(Den, Vault|Vault, Den)]"));
    }
}
