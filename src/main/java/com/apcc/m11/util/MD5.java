package com.apcc.m11.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private MessageDigest  digest;

    /**
     * Call before Update or asHex, which otherwise hit a null digest.
     */
    public void Init () {
	try {
	    digest = MessageDigest.getInstance ("MD5");
	    }
	catch (NoSuchAlgorithmException e) {
	    // Every JDK has MD5, so its absence is treated as fatal, as in MakeUser.classForName.
	    throw new Error (e.getMessage ());
	    }
	}

    public void Update (String s) {
	digest.update (s.getBytes (StandardCharsets.UTF_8));
	}

    // Returns the digest as 32 lowercase hex digits; the digest is reset afterwards.
    public String asHex () {
	// Signum 1 keeps the value positive; %032x restores dropped leading zeros.
	return String.format ("%032x", new BigInteger (1, digest.digest ()));
	}

    }
