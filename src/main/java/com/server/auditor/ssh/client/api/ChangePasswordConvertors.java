/*
 * Converters that build the change-password API models for hosts, rules and SSH keys, each
 * carrying the item's server id. The host and rule converters first look up a related row through
 * a DB adapter. They plug into ApiAdapterAbstract as its ConverterToApi.
 */
package com.server.auditor.ssh.client.api;

import com.server.auditor.ssh.client.api.models.connection.ConnectionChangePasswordModel;
import com.server.auditor.ssh.client.api.models.pfrule.RuleChangePasswordModel;
import com.server.auditor.ssh.client.api.models.sshkey.SshKeyChangePasswordModel;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.AuthenticationStorage;

public class ChangePasswordConvertors {

    public static class ConnectionConvertor implements ApiAdapterAbstract.ConverterToApi<HostDBModel, ConnectionChangePasswordModel> {

        private UrisDBAdapter mUrisDBAdapter;
        private AuthenticationStorage mAuthenticationStorage;

        public ConnectionConvertor(AuthenticationStorage authenticationStorage, UrisDBAdapter urisDBAdapter) {
            mAuthenticationStorage = authenticationStorage;
            mUrisDBAdapter = urisDBAdapter;
        }

        /**
         * Finds the host's uri row by its uri id, then fetches the password and key stored for
         * that uri string. A missing uri row or stored authentication throws here, since both are
         * dereferenced.
         */
        public ConnectionChangePasswordModel toApiModel(HostDBModel obj){
            SshUri sshUri = mUrisDBAdapter.getStorageItemByLocalId(obj.getUriId());
            Authentication auth = mAuthenticationStorage.getAuthenticationForUri(sshUri.getURI());
            return new ConnectionChangePasswordModel(sshUri.getURI(),
                    obj, auth.getPassword(), auth.getSshKey(), obj.getIdOnServer());
        }
    }

    public static class RuleConvertor implements ApiAdapterAbstract.ConverterToApi<RuleDBModel, RuleChangePasswordModel> {

        private HostsDBAdapter mHostsDbAdapter;

        public RuleConvertor(HostsDBAdapter hostsDbAdapter) {
            mHostsDbAdapter = hostsDbAdapter;
        }

        public RuleChangePasswordModel toApiModel(RuleDBModel obj){
            // The host row is required to build the model. When it is missing this throws, where
            // the rule convertor in PFApiAdapter returns null instead, so no server call follows.
            HostDBModel connectionDb = mHostsDbAdapter.getStorageItemByLocalId(obj.getHostId());
            if (connectionDb == null) {
                throw new NullPointerException("There null connection for pf rule");
            }
            return new RuleChangePasswordModel(obj, connectionDb, obj.getIdOnServer());
        }
    }

    public static class SshKeyConvertor implements ApiAdapterAbstract.ConverterToApi<SshKeyDBModel, SshKeyChangePasswordModel> {
        /**
         * Needs no lookup: the key row and its server id alone make the model.
         */
        public SshKeyChangePasswordModel toApiModel(SshKeyDBModel obj) {
            return new SshKeyChangePasswordModel(obj, obj.getIdOnServer());
        }
    }
}
