/*
 * Handles server responses for port-forwarding rule actions after the base handler has produced
 * the result code, which is returned on every path. List reads decrypt each rule and store it
 * against the local host that has the same server id, then either fetch the next page or, on the
 * last page, delete rules still marked as syncing. Create, update and delete responses change or
 * remove the local row identified by mItemId.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.server.auditor.ssh.client.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.api.models.pfrule.RulesFullData;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

import java.util.List;

import org.apache.http.HttpResponse;

public class SyncResponceHadlerSpecificRule extends SyncResponceHandlerAbstract {

    public SyncResponceHadlerSpecificRule(String action, HttpResponse responce,
                                          Integer itemId, Class<? extends Parcelable> className, Context context, Bundle bundle) {
        super(action, responce, itemId, className, context, bundle);
    }

    @Override
    public int handleRespponce() {
        int resultCode = super.handleRespponce();

        // No response or a rejected token ends handling with that code, and no local rows change.
        if( resultCode==SyncConstants.ResultCode.UNAUTHORIZED || resultCode==SyncConstants.ResultCode.NULL_RESPONCE ){
            return resultCode;
        }

        String json = getJson();
        // The first and later rule reads do the same merge, and only on status 200.
        if( mAction.equals("action_get_first_rule") ){
            if( resultCode==200 ){
                RulesFullData firstRuls = (RulesFullData) getObject(json, mClass);
                List<RuleFullData> firstRulsObjects = firstRuls.getObjects();
                for(RuleFullData item: firstRulsObjects){
                    item = mRemoteEncryptor.decrypt(item, RuleFullData.class);
                    mergeRuleToDB(item);
                }

                // While the meta has a next link, that page is requested; the sweep of -2 rows
                // runs only after the last page, so rules on later pages are not deleted early.
                if( firstRuls.getMeta().getNext()!=null ){
                    getExtrasByUri(firstRuls.getMeta().getNext(), RulesFullData.class);
                }else{
                    deleteExtraRuleFromDatabase();
                }
            }
        }else if( mAction.equals("action_get_rules") ){
            if( resultCode==200 ){
                RulesFullData rules = getObject(json, RulesFullData.class);
                if( rules!=null ){
                    List<RuleFullData> rulesObjects = rules.getObjects();
                    for(RuleFullData item: rulesObjects){
                        item = mRemoteEncryptor.decrypt(item, RuleFullData.class);
                        mergeRuleToDB(item);
                    }

                    if( rules.getMeta().getNext()!=null ){
                        getExtrasByUri(rules.getMeta().getNext(), RulesFullData.class);
                    }else{
                        deleteExtraRuleFromDatabase();
                    }
                }
            }
        }else if( mAction.equals("action_post_rule") ){
            // A 201 means the rule was created: the local row gets status 0 and the server id read
            // from the response.
            if( resultCode==201 ){
                int idOnServer = getIdOnServer();

                int id = mItemId;
                RuleDBModel pfObj = mPfDbAdapter.getStorageItemByLocalId(id);
                pfObj.setStatus(0);
                pfObj.setIdOnServer(idOnServer);
                mPfDbAdapter.editByLocalId((int) pfObj.getIdInDatabase(), pfObj);
            }
        }else if( mAction.equals("action_put_rule") ){
            // setUpdated is given the result code and decides from it; the follow-up with the rule
            // delete action runs only when the response yielded a server id, with -1 treated as
            // none.
            int idInDatabase = mItemId;
            int idOnServer = getIdOnServer();

            setUpdated(resultCode, idInDatabase, idOnServer, mPfDbAdapter);

            if( idOnServer!=-1 ){
                deleteRemoteObjAfterPut("action_delete_rule",
                        "/api/v1/terminal/pf_rules/", idInDatabase, idOnServer);
            }
        }else if( mAction.equals("action_delete_rule") ){
            // The local row is removed for any code other than the two stop codes above.
            int idInDatabase = mItemId;
            mPfDbAdapter.removeItemByLocalId(idInDatabase);
        }
        return resultCode;
    }

    /**
     * Skips rules with no host reference, and rules whose host has no local row with that server
     * id; any local copy of such a rule keeps -2 and is deleted at the end of the read. Otherwise
     * the row with the rule's server id is written with the local host id.
     */
    private void mergeRuleToDB(RuleFullData ruleFullData) {
        if( ruleFullData!=null && ruleFullData.getUriId()!=null ){
            int uriInServer = ruleFullData.getUriId().getId();
            HostDBModel hostDBModel = mHostsDbAdapter.getStorageItemByRemoteId(uriInServer);
            if( hostDBModel!=null ){
                RuleDBModel temp = new RuleDBModel(ruleFullData, hostDBModel.getIdInDatabase(),-1L, 0);
                mPfDbAdapter.editByRemoteId(ruleFullData.getId(), temp);
            }
        }
    }

    // rules still marked as syncing (-2) were not returned by the server
    private void deleteExtraRuleFromDatabase() {
        // With -2 the clause reads status=-2.
        mPfDbAdapter.removeStorage(String.format("%s=%s", "status" , Integer.valueOf(-2)));
    }
}
