/*
 * Holds one private chat's mutable state: owner, fixed visibility, members, pending invites, bans,
 * per-viewer mute sets and an optional salted SHA-256 password. The constructor makes the owner
 * the first member and stores no hash, so verifyPassword returns false until setHashedPassword
 * supplies both a hash and a salt. A stored hash matches a later attempt only if both come from
 * hashWithSalt with the same salt. The collection accessors return the live sets and map, so
 * callers change them in place.
 */
package net.lansarex.paper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Internal mutable state for a single private chat. */
final class PrivateChat {

    private final String name;
    private UUID owner;
    /**
     * Fixed at creation; unlike the owner and the password, visibility cannot change later.
     */
    private final boolean isPublic;
    private boolean hasPassword;
    private byte[] passwordHash;
    private byte[] passwordSalt;
    private final Set<UUID> members;
    private final Set<UUID> pendingInvites;
    private final Set<UUID> bannedPlayers;
    /** viewerUuid → set of targetUuids muted by viewer. */
    private final Map<UUID, Set<UUID>> mutedPlayers;

    PrivateChat(String name, UUID owner, boolean isPublic, boolean hasPassword) {
        this.name = name;
        this.owner = owner;
        this.isPublic = isPublic;
        // The flag may start true while no hash is stored; setHashedPassword later recomputes it
        // from the hash and salt it is given.
        this.hasPassword = hasPassword;
        this.passwordHash = null;
        this.passwordSalt = null;
        this.members = new HashSet<>();
        this.pendingInvites = new HashSet<>();
        this.bannedPlayers = new HashSet<>();
        this.mutedPlayers = new HashMap<>();
        // The owner starts as a member; setOwner does not update members.
        this.members.add(owner);
    }

    String name() { return name; }
    UUID owner() { return owner; }
    void setOwner(UUID newOwner) { this.owner = newOwner; }
    boolean isPublic() { return isPublic; }
    boolean hasPassword() { return hasPassword; }
    void setHasPassword(boolean v) { this.hasPassword = v; }

    /** Verify plaintext against stored SHA-256 salted hash (constant-time). */
    boolean verifyPassword(String plaintext) {
        if (plaintext == null || plaintext.isEmpty()) return false;
        if (passwordHash == null || passwordSalt == null) return false;
        byte[] attempt = hashWithSalt(plaintext, passwordSalt);
        // isEqual compares every byte wherever the first mismatch falls, so response time does not
        // show how much of the hash matched.
        return MessageDigest.isEqual(attempt, passwordHash);
    }

    /** Set stored password hash + salt; a password counts as set only if both are present. */
    void setHashedPassword(byte[] hash, byte[] salt) {
        this.passwordHash = hash;
        this.passwordSalt = salt;
        // A null for either argument clears the password state; for example,
        // setHashedPassword(null, salt) makes hasPassword false.
        this.hasPassword = (hash != null && salt != null);
    }

    static byte[] generateSalt() {
        byte[] s = new byte[16];
        // Each call fills 16 bytes from a new SecureRandom, so equal passwords given different
        // salts produce different hashes.
        new SecureRandom().nextBytes(s);
        return s;
    }

    static byte[] hashWithSalt(String plaintext, byte[] salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The salt is digested before the UTF-8 plaintext, so hashing with a different salt,
            // or feeding them in the other order, gives a different digest.
            md.update(salt);
            md.update(plaintext.getBytes(StandardCharsets.UTF_8));
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this branch only wraps the checked
            // exception as an unchecked one.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    Set<UUID> members() { return members; }
    Set<UUID> pendingInvites() { return pendingInvites; }
    Set<UUID> bannedPlayers() { return bannedPlayers; }
    Map<UUID, Set<UUID>> mutedPlayers() { return mutedPlayers; }

    Set<UUID> mutedFor(UUID viewerUuid) {
        // Viewers with no mutes get an immutable empty set, so callers cannot add to the result
        // and must call mute instead.
        return mutedPlayers.getOrDefault(viewerUuid, Collections.emptySet());
    }

    void mute(UUID viewerUuid, UUID targetUuid) {
        // The viewer's set is created on first use; muting the same target twice leaves a single
        // entry.
        mutedPlayers.computeIfAbsent(viewerUuid, k -> new HashSet<>()).add(targetUuid);
    }

    void unmute(UUID viewerUuid, UUID targetUuid) {
        // Unmuting does nothing for a viewer with no set, and a set emptied here stays in the map.
        Set<UUID> set = mutedPlayers.get(viewerUuid);
        if (set != null) {
            set.remove(targetUuid);
        }
    }

    boolean isMuted(UUID viewerUuid, UUID targetUuid) {
        Set<UUID> set = mutedPlayers.get(viewerUuid);
        return set != null && set.contains(targetUuid);
    }
}
