/*
 * Wraps an int of OR-ed flags and answers which actions it includes.
 */
package com.quarero.app.common.medialist.config;

/**
 * The actions a sub tab offers, as bit flags.
 */
public class MediaAction {
    /**
     * Each constant is a separate bit, so they combine with |. For example, new MediaAction(LOCK |
     * DOWNLOAD) holds 17, for which hasLock and hasDownload are true and the other two are false.
     */
    public static final int LOCK = 1;
    public static final int DELETE = 2;
    public static final int UNLOCK = 4;
    public static final int DOWNLOAD = 16;

    private final int flags;

    public MediaAction(int flags) {
        this.flags = flags;
    }

    public boolean hasLock() {
        return (flags & LOCK) != 0;
    }

    public boolean hasDelete() {
        return (flags & DELETE) != 0;
    }

    public boolean hasUnlock() {
        return (flags & UNLOCK) != 0;
    }

    public boolean hasDownload() {
        return (flags & DOWNLOAD) != 0;
    }
}
