/*
 * Lists the possible outcomes of a user repository operation, and each constant maps itself to an
 * error code string through its own override of getError.
 */
package com.dalrevel.pinsafe.server.user.repository;

public enum RepositoryState {

    OK {
        @Override
        public String getError() {
            return "";
        }
    },
    NotConfigured {
        @Override
        public String getError() {
            return "REPOS_NOT_CONFIGURED";
        }
    },
    NotFound {
        @Override
        public String getError() {
            return "REPOS_NOT_FOUND";
        }
    },
    NotAuthenticated {
        @Override
        public String getError() {
            return "REPOS_INVALID_CREDENTIALS";
        }
    },
    /**
     * Invalid and Unknown return the same code, so callers that read only getError cannot tell
     * these two states apart.
     */
    Invalid {
        @Override
        public String getError() {
            return "USER_SYNC_REPOSITORY_ERROR";
        }
    },
    Unknown {
        @Override
        public String getError() {
            return "USER_SYNC_REPOSITORY_ERROR";
        }
    };

    public abstract String getError();
}
