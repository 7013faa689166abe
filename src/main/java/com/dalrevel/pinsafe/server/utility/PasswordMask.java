package com.dalrevel.pinsafe.server.utility;

/**
 * The classes of character a password mask can ask for; each has its mask symbol.
 */
public enum PasswordMask {
    ALPHA('a') {
        @Override
        public boolean isOne(char c) {
            return Character.isLetter(c);
        }
    },
    DIGIT('d') {
        @Override
        public boolean isOne(char c) {
            return Character.isDigit(c);
        }
    },
    SPECIAL('s') {
        @Override
        public boolean isOne(char c) {
            return !Character.isLetterOrDigit(c);
        }
    };

    private final char mask;

    private PasswordMask(char mask) {
        this.mask = mask;
    }

    /**
     * @return the symbol of this class in a password mask.
     */
    public char getMask() {
        return mask;
    }

    /**
     * @param c a password character.
     * @return true if the character belongs to this class.
     */
    public abstract boolean isOne(char c);
}
