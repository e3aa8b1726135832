/*
 * One process-wide holder; the volatile field makes a user id set on one thread visible on all
 * others.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The game's current user, as the game sets it.
 */
public class MRGSUsers {
    private static final MRGSUsers instance = new MRGSUsers();

    private volatile String currentUserId;

    public static MRGSUsers instance() {
        return instance;
    }

    public void setUserId(String userId) {
        currentUserId = userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        // An empty id counts as no user, the same as null.
        return currentUserId == null || currentUserId.isEmpty() ? Optional.<String>empty() : Optional.of(currentUserId);
    }
}
