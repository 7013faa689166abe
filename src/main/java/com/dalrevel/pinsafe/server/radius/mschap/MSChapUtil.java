/*
 * Holds the MS-CHAPv2 hashing steps used by the response and success packets, in one lazily
 * created instance holding a SHA-1 digest and a library MSChap helper. getChallengeHash digests
 * the peer challenge, server challenge and user name after any domain prefix. getNTResponse passes
 * that hash to the library to recompute the peer's expected answer. getAuthenticatorResponse
 * digests the hash of the password hash with the NT response and one constant, then that digest
 * with eight challenge-hash bytes and a second constant. The digest object is reused, so its two
 * callers are synchronized and reset it before use.
 */
package com.dalrevel.pinsafe.server.radius.mschap;

import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.MSChap;
import com.calvilin.radserver3.RADIUSException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class MSChapUtil {
	// MSCHAP Constants
	private static final byte[] MAGIC1 = { 0x4D, 0x61, 0x67, 0x69, 0x63, 0x20,
			0x73, 0x65, 0x72, 0x76, 0x65, 0x72, 0x20, 0x74, 0x6F, 0x20, 0x63,
			0x6C, 0x69, 0x65, 0x6E, 0x74, 0x20, 0x73, 0x69, 0x67, 0x6E, 0x69,
			0x6E, 0x67, 0x20, 0x63, 0x6F, 0x6E, 0x73, 0x74, 0x61, 0x6E, 0x74 };

	private static final byte[] MAGIC2 = { 0x50, 0x61, 0x64, 0x20, 0x74, 0x6F,
			0x20, 0x6D, 0x61, 0x6B, 0x65, 0x20, 0x69, 0x74, 0x20, 0x64, 0x6F,
			0x20, 0x6D, 0x6F, 0x72, 0x65, 0x20, 0x74, 0x68, 0x61, 0x6E, 0x20,
			0x6F, 0x6E, 0x65, 0x20, 0x69, 0x74, 0x65, 0x72, 0x61, 0x74, 0x69,
			0x6F, 0x6E };
	
	private static MSChapUtil instance;
	
	/**
	 * If construction throws, instance stays null and the next call tries again.
	 */
	public static MSChapUtil getInstance () throws AccessRejectException {
		if (instance == null) {
			instance = new MSChapUtil();			
		}
		
		return instance;
	}
	
	private MessageDigest sha1;
	MSChap chap;
	
	private MSChapUtil() throws AccessRejectException {
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
			chap = new MSChap();
		} catch (NoSuchAlgorithmException e) {
			throw new AccessRejectException("RADIUS_INTERNAL_ERROR");
		} catch (RADIUSException e) {
			throw new AccessRejectException("RADIUS_INTERNAL_ERROR");
		}
	}
	
	final synchronized byte[] getAuthenticatorResponse (byte password[], byte ntResponse[], byte peerChallenge[], byte myChallenge[], byte name[]) {
		// The password is converted to Unicode and hashed by the library, then that hash is hashed
		// again.
		byte passwordHash[] = getNtPasswordHash(password);
		byte passwordHashHash[] = getHashNtPasswordHash(passwordHash);

        sha1.reset();
        // Only the first 16 bytes of the hash of the hash are fed in.
        sha1.update(passwordHashHash, 0, 16);
        sha1.update(ntResponse);
        sha1.update(MAGIC1);
        byte[] digest = sha1.digest();

        // This call resets and consumes sha1, so the first digest has to be taken before it.
        byte[] challenge = getChallengeHash(peerChallenge, myChallenge, name);

        sha1.reset();
        sha1.update(digest, 0, 20);
        // Only the first 8 of the 20 challenge-hash bytes are used.
        sha1.update(challenge, 0, 8);
        sha1.update(MAGIC2);
        
		return sha1.digest();
	}
	
	final synchronized byte[] getChallengeHash(byte[] peerChallenge, byte[] authenticatorsChallenge, byte[] Username) {
        sha1.reset();
        sha1.update(peerChallenge);
        sha1.update(authenticatorsChallenge);

        // Quoted from RFC: "...only the user name (as presented by the peer
        // and excluding any prepended domain name)..."
        int i;
        // Only the text after the first backslash is hashed, e.g. "DOM\\bob" hashes "bob"; with no
        // backslash the loop ends with i equal to the length and the whole name is hashed below.
        for (i = 0; i < Username.length; i++) {
            if (Username[i] == '\\') {
                sha1.update(Username, i+1, Username.length-i-1);
                break;
            }
        }
        if (i == Username.length) {
            sha1.update(Username);
        }
        return sha1.digest();
    }

    private byte[] getHashNtPasswordHash(byte[] passwordHash) {
    	return chap.HashNtPasswordHash(passwordHash);
    }
    
    private byte[] getNtPasswordHash(byte[] password) {
		return chap.NtPasswordHash(chap.toUnicode(password));
	}

	/**
	 * A null library result rejects as a login failure, while a library exception rejects as an
	 * internal error.
	 */
	final byte[] getNTResponse(byte[] myChallenge, byte[] peerChallenge, byte[] name, byte[] password) throws AccessRejectException {
		byte challengeHash[] = getChallengeHash(peerChallenge, myChallenge, name);
		try {
			byte result[] =  chap.NtChallengeResponse(challengeHash, password, false);
			if (result == null) {
				throw new AccessRejectException("RADIUS_LOGIN_FAIL");
			}
			return result;
		} catch (RADIUSException e) {
			throw new AccessRejectException("RADIUS_INTERNAL_ERROR");
		}
	}
}
