/*
 * Reads PuTTY private-key text only far enough to get the key type and the public key; the private
 * part is not decoded and the passphrase is not used. parsePrivateKey takes the algorithm name
 * from the first line's value, finds the Public-Lines header, and appends that many following
 * lines after the name, giving a one-line "ssh-rsa <base64>" public key. getFormattedPublicKey
 * runs this parse lazily while no type is set.
 */
package com.server.auditor.ssh.client.keymanager.tool;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongycastle.openssl.PEMException;

class KeyToolPutty extends KeyToolSpecific {
    private String mFormattedPublicKey;

    KeyToolPutty(String formattedPrivateKey, String password) {
        super(formattedPrivateKey, password);
    }

    @Override
    public void parsePrivateKey() throws IOException {
        // Removing carriage returns keeps Windows line endings from breaking the whole-line
        // matches.
        String []strArrayFormattedKey = mFormattedPrivateKey.replace("\r", "")
                .split("\n");
        // Matches a header of the form "Name: value" and captures the value, e.g. "ssh-rsa".
        Pattern patternKeyType = Pattern.compile("[^:]+:[\\s]+([\\S]+)[\\s]*");
        Matcher matcherKeyType = patternKeyType.matcher(strArrayFormattedKey[0]);
        if (matcherKeyType.matches()) {
            String prefix = matcherKeyType.group(1);

            StringBuilder builder = new StringBuilder();
            builder.append(String.format("%s ", prefix));
            if (prefix.equals("ssh-rsa")) {
                mType = "RSA";
            } else if (prefix.equals("ssh-dss")) {
                mType = "DSA";
            } else {
                throw new PEMException("Can't find key type");
            }
            Pattern patternPublicKeyLines = Pattern.compile("Public-Lines:[\\s]+([\\d]+)[\\s]*");
            // Searches from the second line for the first Public-Lines header; "Public-Lines: 6",
            // for example, makes the next six lines the base64 body.
            for (int line = 1; line < strArrayFormattedKey.length; line++) {
                Matcher matcherPublicKeyLines = patternPublicKeyLines.matcher(strArrayFormattedKey[line]);
                if (matcherPublicKeyLines.matches()) {
                    int publicKeyLinesCount = Integer.parseInt(matcherPublicKeyLines.group(1));
                    for (int i = line + 1; i <= line + publicKeyLinesCount; i++) {
                        builder.append(strArrayFormattedKey[i].replace("\r", "").replace("\n", ""));
                    }
                    mFormattedPublicKey = builder.toString();
                    return;
                }

            }

            // Reached only when a known type was found but no Public-Lines header followed it.
            throw new PEMException("Can't find public key");
        } else {
            throw new IOException("Can't parse putty key");
        }

    }

    @Override
    public String getFormattedPublicKey() {
        // Parsing runs only while mType is unset. The catch also covers PEMException, which
        // extends IOException. Once mType is set, the stored key is returned as it is, which is
        // null if no Public-Lines header was found.
        if (mType == null) {
            try {
                parsePrivateKey();
            } catch (IOException e) {
                throw new IllegalArgumentException("stub!");
            }
        }
        return mFormattedPublicKey;
    }

    @Override
    public String getKeyFormat() {
        // Gives, for example, "putty RSA".
        return String.format("putty %s", getKeyType());
    }
}
