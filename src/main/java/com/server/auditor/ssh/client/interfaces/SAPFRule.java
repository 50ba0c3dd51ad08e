/*
 * Joins IPFRule with Parcelable, so implementations can be written into Bundles and Intents.
 */
package com.server.auditor.ssh.client.interfaces;

import android.os.Parcelable;

import com.valmenex.terminal.portforwarding.IPFRule;

public interface SAPFRule extends IPFRule, Parcelable {}
