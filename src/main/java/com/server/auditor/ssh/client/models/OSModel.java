/*
 * Splits a kernel/distribution string at its first line break into two parts; both default to
 * empty strings.
 */
package com.server.auditor.ssh.client.models;

public class OSModel {
    private String mKernel = "";
    private String mDistr = "";

    public OSModel(String kernelAndDistr) {
        // A null input throws inside the try and is swallowed, leaving both fields empty. Any
        // lines after the second are ignored.
        try {
            String[] split = kernelAndDistr.split("\n");
            mKernel = split[0];
            if (split.length > 1) {
                mDistr = split[1];
            }
        }
        catch (Exception e) {}
    }

    public OSModel(String kernel, String distro) {
        mKernel = kernel;
        mDistr = distro;
    }

    public String getKernel() {
        return mKernel;
    }

    public String getDistr() {
        return mDistr;
    }
}
