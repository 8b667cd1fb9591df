/*
 * Runs in-memory group chats for clients that speak the LansaRex plugin-message protocol:
 * creating, joining, inviting, kicking, banning, promoting, muting, disbanding and relaying
 * messages. handleIncoming decodes the type byte and its arguments, then dispatches to one handler
 * per request. Two maps make up the shared state: chatsByName maps each lowercased chat name to
 * its chat, and activeChatByPlayer maps each player to at most one lowercased chat name. Most
 * handlers that change membership then call sendChatStateTo or broadcastChatStateTo so clients get
 * CHAT_STATE and MUTED_LIST again. Every outgoing byte array is built with
 * LansaRexProtocol.Builder and sent through send on the plugin channel.
 */
package net.lansarex.paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * In-memory chat/invite/ban/mute logic for client payloads.
 */
public final class PaperLansaRexManager {
    public static final int MAX_MEMBERS_PER_CHAT = 100;
    public static final int MAX_MUTED_PER_CHAT = 100;
    public static final int MAX_MUTED_LIST_RESPONSE = 100;
    public static final int MAX_PLAYER_LIST_RESPONSE = 200;

    private final PaperLansaRexPlugin plugin;
    /**
     * Keys are the trimmed, lowercased chat names, so "Team" and "team " share one entry. Each
     * PrivateChat keeps the trimmed name with its original case for display.
     */
    private final Map<String, PrivateChat> chatsByName = new HashMap<String, PrivateChat>();
    /**
     * Holds each player's current chat as a key into chatsByName, so a player can be active in
     * only one chat. An entry can outlive its chat; sendChatStateTo drops it when it finds no
     * matching chat.
     */
    private final Map<UUID, String> activeChatByPlayer = new HashMap<UUID, String>();

    public PaperLansaRexManager(PaperLansaRexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Entry point for one raw payload. Byte 0 is the request type and any arguments follow it in
     * order. Null or empty messages are ignored.
     */
    public void handleIncoming(Player player, byte[] message) {
        if (player == null || message == null || message.length < 1) return;

        final byte type = message[0];
        // The AtomicInteger only serves as a mutable read cursor shared by the LansaRexProtocol
        // readers. It starts at 1 to skip the type byte.
        final AtomicInteger pos = new AtomicInteger(1);

        // Handshake: marks the player as running the client mod
        if (type == LansaRexProtocol.HANDSHAKE) {
            // The handshake is the only request taken from a player who is not yet a mod user.
            // Registering the player first means the CHAT_STATE sent right after can reach them.
            plugin.addModUser(player.getUniqueId());
            sendChatStateTo(player);
            return;
        }

        // Any other type from a player who never sent the handshake is dropped without a reply.
        if (!plugin.isModUser(player.getUniqueId())) {
            return;
        }

        // Any failure from reading or handling, such as a truncated string, is caught here and
        // logged with its message only, so one bad payload never reaches the caller.
        try {
            switch (type) {
                case LansaRexProtocol.CREATE_REQUEST:
                    // Java evaluates arguments left to right, so the name is read before the
                    // password. Both reads advance the shared cursor.
                    handleCreate(player, LansaRexProtocol.readString(message, pos), LansaRexProtocol.readString(message, pos));
                    break;
                case LansaRexProtocol.JOIN_REQUEST:
                    handleJoin(player, LansaRexProtocol.readString(message, pos));
                    break;
                case LansaRexProtocol.LEAVE_REQUEST:
                    handleLeave(player);
                    break;
                case LansaRexProtocol.INVITE_REQUEST:
                    handleInvite(player, LansaRexProtocol.readString(message, pos));
                    break;
                case LansaRexProtocol.KICK_REQUEST:
                    handleKick(player, LansaRexProtocol.readString(message, pos));
                    break;
                case LansaRexProtocol.BAN_REQUEST:
                    handleBan(player, LansaRexProtocol.readString(message, pos));
                    break;
                case LansaRexProtocol.PROMOTE_REQUEST:
                    handlePromote(player, LansaRexProtocol.readString(message, pos));
                    break;
                case LansaRexProtocol.DISBAND_REQUEST:
                    handleDisband(player);
                    break;
                case LansaRexProtocol.CHANGE_PASSWORD:
                    handleChangePassword(player, LansaRexProtocol.readString(message, pos));
                    break;
                case LansaRexProtocol.CHAT_MIRROR:
                    handleChatMirror(player, LansaRexProtocol.readString(message, pos));
                    break;
                case LansaRexProtocol.ACCEPT_INVITE:
                    handleAcceptInvite(player, LansaRexProtocol.readString(message, pos));
                    break;
                case LansaRexProtocol.MUTE_REQUEST:
                    // The target name is read first, then the boolean flag, because both use the
                    // same cursor.
                    handleMute(player, LansaRexProtocol.readString(message, pos), LansaRexProtocol.readBool(message, pos));
                    break;
                case LansaRexProtocol.PLAYER_LIST_REQUEST:
                    handlePlayerListRequest(player);
                    break;
                case LansaRexProtocol.CHAT_LIST_REQUEST:
                    handleChatListRequest(player);
                    break;
                default:
                    // The type byte is shown as two hex digits, for example "Unknown payload 0x7F
                    // from Steve".
                    plugin.getLogger().warning("Unknown payload 0x" + String.format("%02X", type) + " from " + player.getName());
                    break;
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("Error handling payload: " + t.getMessage());
        }
    }

    /**
     * A blank or null name is ignored without any reply. Other rejections send an error message
     * back to the player.
     */
    public void handleCreate(Player player, String name, String password) {
        if (name == null || name.trim().isEmpty()) return;

        final String trimmed = name.trim();
        // The limit applies to the trimmed name: "  abc  " counts as 3 characters.
        if (trimmed.length() > 32) {
            sendSystemMessage(player, "Chat name too long (max 32).", true);
            return;
        }

        final String lower = trimmed.toLowerCase();
        // Being in a chat is checked before the name, so a player already in a chat hears "leave
        // first" even if the name is taken.
        if (activeChatByPlayer.containsKey(player.getUniqueId())) {
            sendSystemMessage(player, "Already in a chat - leave first.", true);
            return;
        }
        if (chatsByName.containsKey(lower)) {
            sendSystemMessage(player, "A chat with that name already exists.", true);
            return;
        }

        // A password that is only whitespace counts as no password, so the chat is created public.
        // Public and password-protected are set as opposites only here; handleChangePassword
        // changes the password flag later without touching isPublic.
        final boolean hasPassword = password != null && !password.trim().isEmpty();
        final boolean isPublic = !hasPassword;

        final PrivateChat chat = new PrivateChat(trimmed, player.getUniqueId(), isPublic, hasPassword);
        if (hasPassword) {
            final byte[] salt = PrivateChat.generateSalt();
            // The stored hash is computed from the trimmed password with a new random salt for
            // this chat.
            chat.setHashedPassword(PrivateChat.hashWithSalt(password.trim(), salt), salt);
        }

        chatsByName.put(lower, chat);
        // The creator becomes the chat's owner through the constructor and is made active in it
        // here. The creator is not added through members() in this method.
        activeChatByPlayer.put(player.getUniqueId(), lower);

        sendSystemMessage(
                player,
                "You created the " + (isPublic ? "public" : "private") + " chat '" + trimmed + "'.",
                false
        );
        sendChatStateTo(player);
    }

    /**
     * The request carries no password. A chat with a password admits only players who hold a
     * pending invite, and a chat without one admits anyone who is not banned.
     */
    public void handleJoin(Player player, String name) {
        if (name == null || name.trim().isEmpty()) return;

        final String trimmed = name.trim();
        final String lower = trimmed.toLowerCase();

        final String activeChat = activeChatByPlayer.get(player.getUniqueId());
        if (activeChat != null) {
            // lower is compared with the stored key, so "TEAM" matches an active chat created as
            // "Team".
            if (activeChat.equals(lower)) {
                sendSystemMessage(player, "You are already in this chat.", true);
            } else {
                sendSystemMessage(player, "Leave your current chat first.", true);
            }
            return;
        }

        final PrivateChat chat = chatsByName.get(lower);
        if (chat == null) {
            sendSystemMessage(player, "There is no chat with that name.", true);
            return;
        }

        // The ban check comes before the invite check, so a pending invite does not get a banned
        // player in.
        if (chat.bannedPlayers().contains(player.getUniqueId())) {
            sendSystemMessage(player, "You are banned from this chat.", true);
            return;
        }

        final boolean invited = chat.pendingInvites().contains(player.getUniqueId());
        // Only a chat without a password can be joined without an invite: one created without it,
        // or one whose owner removed it.
        final boolean canJoin = !chat.hasPassword();
        if (!invited && !canJoin) {
            sendSystemMessage(player, "You have not been invited to this private chat.", true);
            return;
        }

        if (invited) {
            // An invite is used up once the player joins, so after leaving they need a new invite
            // to rejoin a password-protected chat.
            chat.pendingInvites().remove(player.getUniqueId());
        }

        chat.members().add(player.getUniqueId());
        activeChatByPlayer.put(player.getUniqueId(), lower);

        sendSystemMessage(player, "You joined the chat '" + chat.name() + "'.", false);
        // The joiner is added to members before this broadcast, so the joiner gets the "Joined the
        // chat!" notice as well.
        broadcastJoinToChat(chat, player.getName());
        sendChatStateTo(player);
        // The joiner already got their state on the line above, and this sends it to them again
        // along with every other online member.
        broadcastChatStateTo(chat);
    }

    public void handleAcceptInvite(Player player, String chatName) {
        // Accepting an invite follows the same path as a plain join. A pending invite is what lets
        // the player in.
        handleJoin(player, chatName);
    }

    /**
     * Any member can invite, not only the owner. The target is found by name among online players,
     * ignoring case, and must have done the handshake.
     */
    public void handleInvite(Player player, String targetName) {
        if (targetName == null || targetName.trim().isEmpty()) return;

        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "You are not in a chat to invite someone.", true);
            return;
        }

        final Player target = findOnlinePlayer(targetName);
        if (target == null) {
            sendSystemMessage(player, "That player is not online.", true);
            return;
        }

        if (!plugin.isModUser(target.getUniqueId())) {
            sendSystemMessage(player, "That player is not available for Privy Chat (no mod).", true);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null) {
            sendSystemMessage(player, "Your chat no longer exists.", true);
            return;
        }

        if (chat.members().contains(target.getUniqueId())) {
            sendSystemMessage(player, "That player is already in this chat.", true);
            return;
        }
        if (chat.pendingInvites().contains(target.getUniqueId())) {
            sendSystemMessage(player, "That player is already invited to this chat.", true);
            return;
        }

        // The invite is stored on the chat and stays pending until the target joins, is kicked or
        // banned, or leaves the server. The target is told through a MESSAGE with the kind
        // "invite".
        chat.pendingInvites().add(target.getUniqueId());
        sendSystemMessage(player, "You invited " + target.getName() + " to the chat.", false);
        sendPayloadMessage(target, "LansaRex", "You were invited to the chat '" + chat.name() + "'. Open LansaRex to accept.", "invite");
    }

    public void handleLeave(Player player) {
        // The player's active-chat entry is removed first, so the early return below still leaves
        // them out of every chat.
        final String activeChatName = activeChatByPlayer.remove(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "You are not in a chat.", false);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null) {
            return;
        }

        // The notice goes out while the leaver is still a member, so the leaver gets "Left the
        // chat!" too.
        broadcastLeaveToChat(chat, player.getName());
        chat.members().remove(player.getUniqueId());

        if (chat.owner().equals(player.getUniqueId())) {
            // If the owner was the last member, the chat is removed; only the leaver gets the
            // empty state, since nobody remains.
            if (chat.members().isEmpty()) {
                chatsByName.remove(activeChatName);
                sendSystemMessage(player, "You left the chat. The chat was empty and has been disbanded.", false);
                sendChatStateTo(player);
                return;
            } else {
                // The new owner is whatever member the iterator returns first. No rank or
                // join-order rule picks them.
                final UUID newOwner = chat.members().iterator().next();
                chat.setOwner(newOwner);
                sendSystemMessage(player, "You left the chat. Leadership was transferred.", false);
            }
        } else {
            sendSystemMessage(player, "You left the chat.", false);
        }

        // Remaining members get the new state, including any change of owner. The leaver has no
        // entry any more, so they get the empty state.
        broadcastChatStateTo(chat);
        sendChatStateTo(player);
    }

    public void handleDisband(Player player) {
        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "You are not in a chat.", true);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null || !chat.owner().equals(player.getUniqueId())) {
            sendSystemMessage(player, "Only the owner can disband the chat.", true);
            return;
        }

        // The loop runs over a copy of the member list. Each member's entry is removed before
        // sendChatStateTo, so that call finds no active chat and sends the empty state.
        for (UUID mid : new ArrayList<UUID>(chat.members())) {
            activeChatByPlayer.remove(mid);
            final Player m = Bukkit.getPlayer(mid);
            if (m != null && m.isOnline()) {
                sendSystemMessage(m, "The chat '" + chat.name() + "' was disbanded.", false);
                sendChatStateTo(m);
            }
        }

        // The chat is removed only after all members were notified. Its invites and bans go with
        // it.
        chatsByName.remove(activeChatName);
    }

    public void handleKick(Player player, String targetName) {
        if (isBlank(targetName)) {
            sendSystemMessage(player, "Pick a player.", true);
            return;
        }

        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "You are not in a chat.", true);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null || !chat.owner().equals(player.getUniqueId())) {
            sendSystemMessage(player, "Only the owner can kick players.", true);
            return;
        }

        final Player target = findOnlinePlayer(targetName);
        if (target == null) {
            sendSystemMessage(player, "That player is not online.", true);
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            sendSystemMessage(player, "You cannot kick yourself.", true);
            return;
        }

        if (!chat.members().contains(target.getUniqueId())) {
            sendSystemMessage(player, "That player is not in this chat.", true);
            return;
        }

        // The kick clears membership, any pending invite and the active-chat entry together, so
        // the target can rejoin only on the same terms as a new player.
        chat.members().remove(target.getUniqueId());
        chat.pendingInvites().remove(target.getUniqueId());
        activeChatByPlayer.remove(target.getUniqueId());

        sendSystemMessage(target, "You were kicked from the chat '" + chat.name() + "'.", false);
        sendSystemMessage(player, "You kicked " + target.getName() + " from the chat.", false);
        sendChatStateTo(target);
        broadcastChatStateTo(chat);
    }

    /**
     * Unlike kick, a ban does not require the target to be a member. An online non-member can be
     * banned ahead of time, and the ban lasts as long as the chat does.
     */
    public void handleBan(Player player, String targetName) {
        if (isBlank(targetName)) {
            sendSystemMessage(player, "Pick a player.", true);
            return;
        }

        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "You are not in a chat.", true);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null || !chat.owner().equals(player.getUniqueId())) {
            sendSystemMessage(player, "Only the owner can ban players.", true);
            return;
        }

        final Player target = findOnlinePlayer(targetName);
        if (target == null) {
            sendSystemMessage(player, "That player is not online.", true);
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            sendSystemMessage(player, "You cannot ban yourself.", true);
            return;
        }

        chat.bannedPlayers().add(target.getUniqueId());
        chat.members().remove(target.getUniqueId());
        chat.pendingInvites().remove(target.getUniqueId());
        final String prev = activeChatByPlayer.get(target.getUniqueId());
        // The target is notified and sent a new state only when their active chat is this one. A
        // player banned before joining gets no message.
        if (prev != null && prev.equals(activeChatName)) {
            activeChatByPlayer.remove(target.getUniqueId());
            sendSystemMessage(target, "You were banned from the chat '" + chat.name() + "'.", false);
            sendChatStateTo(target);
        }
        sendSystemMessage(player, "You banned " + target.getName() + " from the chat.", false);
        broadcastChatStateTo(chat);
    }

    public void handlePromote(Player player, String targetName) {
        if (isBlank(targetName)) {
            sendSystemMessage(player, "Pick a player.", true);
            return;
        }

        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "You are not in a chat.", true);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null || !chat.owner().equals(player.getUniqueId())) {
            sendSystemMessage(player, "Only the owner can promote players.", true);
            return;
        }

        final Player target = findOnlinePlayer(targetName);
        if (target == null) {
            sendSystemMessage(player, "That player is not online.", true);
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            sendSystemMessage(player, "You cannot promote yourself.", true);
            return;
        }

        if (!chat.members().contains(target.getUniqueId())) {
            sendSystemMessage(player, "That player is not in this chat.", true);
            return;
        }

        // Ownership moves straight to the target and the old owner stays a member. No new chat
        // state is sent to the members.
        chat.setOwner(target.getUniqueId());
        sendSystemMessage(player, "You promoted " + target.getName() + " to owner.", false);
        sendSystemMessage(target, "You are now the owner of the chat '" + chat.name() + "'.", false);
    }

    /**
     * Only the current owner can change the password. A blank or null value removes it instead of
     * setting one.
     */
    public void handleChangePassword(Player player, String newPassword) {
        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "You are not in a chat.", true);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null || !chat.owner().equals(player.getUniqueId())) {
            sendSystemMessage(player, "Only the owner can change the password.", true);
            return;
        }

        // Clearing the password lets handleJoin and getAvailableChatsFor admit uninvited players;
        // isPublic stays as it was.
        if (newPassword == null || newPassword.trim().isEmpty()) {
            chat.setHashedPassword(null, null);
            chat.setHasPassword(false);
            sendSystemMessage(player, "Password removed. The chat is now public-joinable.", false);
        } else {
            final byte[] salt = PrivateChat.generateSalt();
            chat.setHashedPassword(PrivateChat.hashWithSalt(newPassword, salt), salt);
            sendSystemMessage(player, "Password changed.", false);
        }
    }

    /**
     * chatName must match the sender's active chat. The check trims it and ignores case against
     * the stored lowercase key, so "Team " matches "team".
     */
    public void handleGroupMessage(Player player, String chatName, String message) {
        if (message == null || message.trim().isEmpty()) return;

        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "You are not in a chat. Open LansaRex to join one.", true);
            return;
        }

        if (chatName == null || !activeChatName.equalsIgnoreCase(chatName.trim())) {
            sendSystemMessage(player, "You are not in that chat.", true);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null) {
            return;
        }

        // Both the membership check and the ban check must pass before the message goes out, even
        // though the active-chat entry already points at this chat.
        if (!chat.members().contains(player.getUniqueId())) {
            sendSystemMessage(player, "You are not a member of that chat.", true);
            return;
        }

        if (chat.bannedPlayers().contains(player.getUniqueId())) {
            sendSystemMessage(player, "You are banned from that chat.", true);
            return;
        }

        // The channel follows the chat's isPublic flag and not its password state.
        final String channel = chat.isPublic() ? LansaRexProtocol.CHAT_GROUP_PUBLIC : LansaRexProtocol.CHAT_GROUP_PRIVATE;
        broadcastToChatWithChannel(chat, player, message, channel);
    }

    /**
     * Muting is per viewer: any member can mute another member for themselves alone, and the owner
     * has no special role here. The flag picks mute or unmute.
     */
    public void handleMute(Player player, String targetName, boolean mute) {
        if (isBlank(targetName)) {
            sendSystemMessage(player, "Pick a player.", true);
            return;
        }

        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "You are not in a chat.", true);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null) {
            sendSystemMessage(player, "Your chat no longer exists.", true);
            return;
        }

        final Player target = findOnlinePlayer(targetName);
        if (target == null) {
            sendSystemMessage(player, "That player is not online.", true);
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            sendSystemMessage(player, "You cannot mute yourself.", true);
            return;
        }

        if (!chat.members().contains(target.getUniqueId())) {
            sendSystemMessage(player, "That player is not in this chat.", true);
            return;
        }

        if (mute) {
            chat.mute(player.getUniqueId(), target.getUniqueId());
            sendSystemMessage(player, "You muted " + target.getName() + ". You will no longer see their messages.", false);
        } else {
            chat.unmute(player.getUniqueId(), target.getUniqueId());
            sendSystemMessage(player, "You unmuted " + target.getName() + ".", false);
        }

        // After each change the muter gets a new MUTED_LIST. Muted players who are offline are
        // left out of the names, though the mute itself still stands.
        final List<String> mutedNames = new ArrayList<String>();
        for (UUID mutedId : chat.mutedFor(player.getUniqueId())) {
            final Player mp = Bukkit.getPlayer(mutedId);
            if (mp != null && mp.isOnline()) {
                mutedNames.add(mp.getName());
            }
        }
        sendMutedList(player, mutedNames);
    }

    /**
     * Mirroring relays a normal chat line to the sender's public chat. Other members get it on
     * CHAT_NORMAL_MIRROR, and the sender gets the group-channel echo from
     * broadcastToChatWithChannel.
     */
    public void handleChatMirror(Player player, String message) {
        if (message == null || message.trim().isEmpty()) return;

        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        if (activeChatName == null) {
            sendSystemMessage(player, "Open LansaRex and join a public chat to mirror your messages.", true);
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null || !chat.isPublic()) {
            sendSystemMessage(player, "Mirroring only works in public chats.", true);
            return;
        }

        broadcastToChatWithChannel(chat, player, message, LansaRexProtocol.CHAT_NORMAL_MIRROR);
    }

    /**
     * The list has every online player, including the requester and players without the mod.
     */
    public void handlePlayerListRequest(Player player) {
        final List<String> names = new ArrayList<String>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            names.add(p.getName());
        }
        send(player, new LansaRexProtocol.Builder()
                .writeByte(LansaRexProtocol.PLAYER_LIST_RESPONSE)
                .writeStringList(names)
                .toBytes());
    }

    public void handleChatListRequest(Player player) {
        final List<String> chats = getAvailableChatsFor(player.getUniqueId());
        send(player, new LansaRexProtocol.Builder()
                .writeByte(LansaRexProtocol.CHAT_LIST_RESPONSE)
                .writeStringList(chats)
                .toBytes());
    }

    /**
     * A chat is listed if the player is invited, is a member, or the chat has no password. The
     * display name is returned, not the lowercase key. The ban list is not checked here.
     */
    public List<String> getAvailableChatsFor(UUID playerUuid) {
        final List<String> out = new ArrayList<String>();
        for (Map.Entry<String, PrivateChat> e : chatsByName.entrySet()) {
            final PrivateChat chat = e.getValue();
            final boolean invited = chat.pendingInvites().contains(playerUuid);
            final boolean member = chat.members().contains(playerUuid);
            final boolean joinable = !chat.hasPassword();
            if (invited || member || joinable) {
                out.add(chat.name());
            }
        }
        return out;
    }

    /**
     * Drops a player from their active chat without sending them any message, and clears their
     * pending invite to that chat. The chat is removed as soon as it has no members left, and
     * ownership passes to the first member the iterator returns if the owner was removed.
     */
    public void removeActiveChat(UUID uuid) {
        final String activeChatName = activeChatByPlayer.remove(uuid);
        if (activeChatName == null) {
            return;
        }
        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null) {
            return;
        }
        chat.members().remove(uuid);
        chat.pendingInvites().remove(uuid);
        if (chat.members().isEmpty()) {
            chatsByName.remove(activeChatName);
        } else {
            if (chat.owner().equals(uuid)) {
                chat.setOwner(chat.members().iterator().next());
            }
            // Only the remaining online members are updated. No leave notice is broadcast on this
            // path.
            broadcastChatStateTo(chat);
        }
    }

    /**
     * Wipes every chat and every active-chat entry without notifying anyone. Mod-user registration
     * belongs to the plugin and is left as it is.
     */
    public void reset() {
        chatsByName.clear();
        activeChatByPlayer.clear();
    }

    private void broadcastChatStateTo(PrivateChat chat) {
        if (chat == null) return;
        // The loop runs over a copy of the member list because sendChatStateTo can change
        // activeChatByPlayer while it runs.
        for (UUID mid : new ArrayList<UUID>(chat.members())) {
            final Player p = Bukkit.getPlayer(mid);
            if (p != null && p.isOnline()) {
                sendChatStateTo(p);
            }
        }
    }

    private void sendChatStateTo(Player player) {
        if (player == null || !player.isOnline()) return;

        final String activeChatName = activeChatByPlayer.get(player.getUniqueId());
        // CHAT_STATE layout is name, isPublic, online member names, then a flag set only when the
        // player has no chat. The empty state sends "", true, an empty list and true.
        if (activeChatName == null) {
            send(player, new LansaRexProtocol.Builder()
                    .writeByte(LansaRexProtocol.CHAT_STATE)
                    .writeString("")
                    .writeBool(true)
                    .writeStringList(new ArrayList<String>())
                    .writeBool(true)
                    .toBytes());
            sendMutedList(player, new ArrayList<String>());
            return;
        }

        final PrivateChat chat = chatsByName.get(activeChatName);
        if (chat == null) {
            // The stale entry is removed so the next lookup for this player goes straight to the
            // no-chat branch. The same empty CHAT_STATE and an empty muted list follow.
            activeChatByPlayer.remove(player.getUniqueId());
            send(player, new LansaRexProtocol.Builder()
                    .writeByte(LansaRexProtocol.CHAT_STATE)
                    .writeString("")
                    .writeBool(true)
                    .writeStringList(new ArrayList<String>())
                    .writeBool(true)
                    .toBytes());
            sendMutedList(player, new ArrayList<String>());
            return;
        }

        final List<String> memberNames = new ArrayList<String>();
        // Offline members are left out of the name list, so the list a client sees can be shorter
        // than the chat's member set.
        for (UUID mid : chat.members()) {
            final Player m = Bukkit.getPlayer(mid);
            if (m != null && m.isOnline()) {
                memberNames.add(m.getName());
            }
        }

        // The final false marks that the player has a chat, which separates this message from the
        // empty state that sends true.
        send(player, new LansaRexProtocol.Builder()
                .writeByte(LansaRexProtocol.CHAT_STATE)
                .writeString(chat.name())
                .writeBool(chat.isPublic())
                .writeStringList(memberNames)
                .writeBool(false)
                .toBytes());

        final List<String> mutedNames = new ArrayList<String>();
        for (UUID mutedId : chat.mutedFor(player.getUniqueId())) {
            final Player mp = Bukkit.getPlayer(mutedId);
            if (mp != null && mp.isOnline()) {
                mutedNames.add(mp.getName());
            }
        }
        sendMutedList(player, mutedNames);
    }

    /**
     * A null list is sent as an empty list, so the client always gets a MUTED_LIST even when no
     * names are given.
     */
    private void sendMutedList(Player player, List<String> mutedNames) {
        if (player == null || !player.isOnline()) return;
        send(player, new LansaRexProtocol.Builder()
                .writeByte(LansaRexProtocol.MUTED_LIST)
                .writeStringList(mutedNames == null ? new ArrayList<String>() : mutedNames)
                .toBytes());
    }

    /**
     * Each member except the sender gets the message on the given channel, unless that member has
     * muted the sender. isMuted is given the recipient first and the sender second, the same order
     * mute uses for muter and target.
     */
    private void broadcastToChatWithChannel(PrivateChat chat, Player sender, String message, String channel) {
        if (chat == null || sender == null) return;

        final UUID senderId = sender.getUniqueId();

        for (UUID mid : chat.members()) {
            if (mid.equals(senderId)) continue;
            if (chat.isMuted(mid, senderId)) continue;

            final Player p = Bukkit.getPlayer(mid);
            if (p != null && p.isOnline()) {
                sendPayloadMessage(p, sender.getName(), message, channel);
            }
        }

        // The sender always gets their own message back on the group channel picked by isPublic,
        // even when channel was CHAT_NORMAL_MIRROR.
        final Player self = Bukkit.getPlayer(senderId);
        if (self != null && self.isOnline()) {
            final String echoChannel = chat.isPublic() ? LansaRexProtocol.CHAT_GROUP_PUBLIC : LansaRexProtocol.CHAT_GROUP_PRIVATE;
            sendPayloadMessage(self, sender.getName(), message, echoChannel);
        }
    }

    private void broadcastLeaveToChat(PrivateChat chat, String leftPlayerName) {
        if (chat == null) return;
        // Members are read from a copy, so sending cannot be affected by changes to the member
        // list.
        for (UUID mid : new ArrayList<UUID>(chat.members())) {
            final Player p = Bukkit.getPlayer(mid);
            if (p != null && p.isOnline()) {
                sendPayloadMessage(p, leftPlayerName, "Left the chat!", "leave_group");
            }
        }
    }

    private void broadcastJoinToChat(PrivateChat chat, String joinedPlayerName) {
        if (chat == null) return;
        for (UUID mid : new ArrayList<UUID>(chat.members())) {
            final Player p = Bukkit.getPlayer(mid);
            if (p != null && p.isOnline()) {
                sendPayloadMessage(p, joinedPlayerName, "Joined the chat!", "join_group");
            }
        }
    }

    /**
     * System lines use "LansaRex" as the sender name and the kind "error" or "system". They go
     * through sendPayloadMessage, so players without the mod get nothing.
     */
    private void sendSystemMessage(Player player, String message, boolean isError) {
        if (player == null || !player.isOnline()) return;
        sendPayloadMessage(player, "LansaRex", message, isError ? "error" : "system");
    }

    private void sendPayloadMessage(Player player, String senderName, String message, String kind) {
        // Players who never sent the handshake get no MESSAGE payloads.
        if (player == null || !player.isOnline() || !plugin.isModUser(player.getUniqueId())) return;

        // MESSAGE carries three strings: sender, text and kind. A null sender or text becomes an
        // empty string, and a null kind becomes "system".
        send(player, new LansaRexProtocol.Builder()
                .writeByte(LansaRexProtocol.MESSAGE)
                .writeString(senderName == null ? "" : senderName)
                .writeString(message == null ? "" : message)
                .writeString(kind == null ? "system" : kind)
                .toBytes());
    }

    /**
     * Sending is fire and forget: any exception from sendPluginMessage is swallowed, so callers
     * cannot tell if a payload was delivered.
     */
    private void send(Player player, byte[] payload) {
        if (player == null || !player.isOnline() || payload == null) return;
        try {
            player.sendPluginMessage(plugin, PaperLansaRexPlugin.CHANNEL, payload);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the first online player whose name equals the given one, ignoring case. The name is
     * not trimmed, so " Steve" does not match "Steve".
     */
    private static Player findOnlinePlayer(String name) {
        if (name == null) return null;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Whitespace-only strings count as blank, the same way the create and join handlers treat
     * names.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
