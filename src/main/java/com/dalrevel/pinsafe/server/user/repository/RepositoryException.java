package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.LanguageStore;

/**
 * Checked exception raised when a repository cannot be read or written.
 */
public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(Throwable cause) {
        super(cause);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is the phrase for the state's error key.
     *
     * @param state the state that stops the repository being used.
     */
    public RepositoryException(RepositoryState state) {
        super(LanguageStore.getPhrase(state.getError()));
    }
}
