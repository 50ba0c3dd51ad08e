/*
 * Lists the supported key algorithms, RSA and DSA, and maps each to the matching JSch KeyPair type
 * constant.
 */
package com.valmenex.terminal.ssh.keygen;

import com.jcraft.jsch.KeyPair;

public enum KeysType {
    RSA, DSA;

    public static int toJschKeyType(KeysType type) {
        int result = KeyPair.RSA;
        switch (type) {
            case RSA:
                result = KeyPair.RSA;
                break;
            case DSA:
                result = KeyPair.DSA;
                break;
        }
        return result;
    }
}
