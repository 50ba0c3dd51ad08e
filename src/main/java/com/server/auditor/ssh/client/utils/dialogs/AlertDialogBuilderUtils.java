/*
 * Sets up one shared AlertDialog.Builder for the app's prompts and alerts. Each build method sets
 * a title, icon, message or custom view and cancelability on the wrapped builder and returns that
 * builder, so the caller can add buttons and create the dialog. Because every method changes the
 * same builder, a view or message set by an earlier call stays until it is overwritten. The class
 * also exposes a static list of color-scheme names with the default scheme first.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConstants;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogBuilderUtils {

   private AlertDialog.Builder mBuilder;
   /**
    * A public, mutable copy of the terminal's scheme names; the static block puts the default name
    * at index 0.
    */
   public static List<String> COLOR_SCHEMES = new ArrayList<String>(TerminalColorSchemes.COLOR_SCHEMES_NAME);
   /**
    * Field initializers run in source order before the static block, so this value is ready when
    * the block reads it.
    */
   private static String mDefaultColorScheme = TerminalColorSchemes.getDefaultColorSchemeName();


   static {
      COLOR_SCHEMES.add(0, mDefaultColorScheme);
   }

   public AlertDialogBuilderUtils(AlertDialog.Builder builder) {
      setBuilder(builder);
   }

   public AlertDialog.Builder buildAskNetworkDialog() {

      mBuilder.setTitle(R.string.title_promt_wireless_connecting)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setMessage(R.string.promt_wireless_connecting)
              .setCancelable(true);
      return mBuilder;
   }

   public AlertDialog.Builder buildClearAllRecentConnections() {

      mBuilder.setTitle(R.string.title_promt_clear_all_recent_connection)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setMessage(R.string.promt_clear_all_recent_connection)
              .setCancelable(false);
      return mBuilder;
   }

   public AlertDialog.Builder buildFailedParsedPrivateKey() {

      mBuilder.setTitle(R.string.title_alert_parse_private_key)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setMessage(R.string.alert_parse_private_key)
              .setCancelable(false);
      return mBuilder;
   }


   public AlertDialog.Builder buildDeleteAllCurrentConnections() {

      mBuilder.setTitle(R.string.title_promt_clear_all_current_connection)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setMessage(R.string.promt_clear_all_current_connection)
              .setCancelable(true);
      return mBuilder;
   }

   public AlertDialog.Builder buildAskPasswordForConnect(String password, View view) {

      // The given view becomes the dialog body and must contain textForTitle, or the lookup
      // returns null and setText fails; the password argument is shown as that text.
      mBuilder.setView(view).setTitle(R.string.request_password).setIcon(android.R.drawable.ic_dialog_info);
      TextView textViewForTitle = (TextView) view.findViewById(R.id.textForTitle);
      textViewForTitle.setText(password);
      return mBuilder;
   }

   private AlertDialog.Builder buildAskPasswordForConnectByTitleId(int titleId, View view) {

      mBuilder.setView(view).setTitle(R.string.request_password).setIcon(android.R.drawable.ic_dialog_info);
      TextView textViewForTitle = (TextView) view.findViewById(R.id.textForTitle);
      textViewForTitle.setText(titleId);
      return mBuilder;
   }

   /**
    * A reason that matches none of the three constants leaves the builder unchanged and returns it
    * as it is.
    */
   public AlertDialog.Builder buildAskPasswordForConnect(int reason, View view) {

      // Reason codes: 113 = password set on dialog, 152 = after incorrect password, 151 = auth failed.
      switch (reason) {
         case SshConstants.SshConnections.REQUEST_PASSWORD_AND_CONNECT:
            buildAskPasswordForConnectByTitleId(R.string.set_password_on_dialog, view);
            break;
         case SshConstants.SshConnections.REQUEST_PASSWORD_AND_CONNECT_AFTER_INCORRECT_PASSWORD:
            buildAskPasswordForConnectByTitleId(R.string.set_password_after_icorrect_password, view);
            break;
         case SshConstants.SshConnections.REQUEST_PASSWORD_AND_CONNECT_AFTER_KEY_AUTH_FAILED:
            buildAskPasswordForConnectByTitleId(R.string.set_password_by_auth_failed, view);
            break;
      }
      return mBuilder;
   }

   public AlertDialog.Builder buildSuggestPasswordAuth() {

      mBuilder.setTitle(R.string.title_promt_key_failed)
              .setMessage(R.string.promt_key_failed)
              .setCancelable(false)
              .setIcon(android.R.drawable.ic_dialog_alert);
      return mBuilder;
   }

   public AlertDialog.Builder buildAskPasswordForExportKey(View view) {

      // Reuses the plain connect-password prompt, with its view and text.
      return buildAskPasswordForConnect(SshConstants.SshConnections.REQUEST_PASSWORD_AND_CONNECT, view);
   }

   public AlertDialog.Builder buildAskPassphrase(View view) {

      // Unlike the password prompts, no text is put into the supplied view.
      mBuilder.setView(view).setTitle(R.string.request_passphrase).setIcon(android.R.drawable.ic_dialog_info);
      return mBuilder;
   }

   public AlertDialog.Builder buildLogoutWarning() {

      mBuilder.setTitle(R.string.logout_alert_title)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setMessage(R.string.logout_alert_message)
              .setCancelable(false);
      return mBuilder;
   }

   public AlertDialog.Builder buildDeleteSshKeyItemAlert(String pickedKeyTitle, List<SshConnection> connectionWhichHasUsedConcretePrivateKey) {

      int messageID;
      // More than one user gives the many-connections message with each header on its own line;
      // exactly one gives the single message; an empty list throws IllegalArgumentException.
      // Connections A and B give message + "\n - A\n - B", while one connection C gives message +
      // " - C".
      int amountOfUsageThisKey = connectionWhichHasUsedConcretePrivateKey.size();
      if (amountOfUsageThisKey > 1) {
         messageID = R.string.delete_key_many_auth_alert_message;
      } else if (amountOfUsageThisKey == 1) {
         messageID = R.string.delete_key_alert_message;
      } else {
         throw new IllegalArgumentException("How can you delete 0 ssh keys?O_o");
      }
      // Both resource strings are format strings that take the key title as their argument.
      String message = SAFactory.getInstance().getRes().getString(messageID);
      StringBuilder messageBuilder = new StringBuilder(String.format(message, pickedKeyTitle));

      if (amountOfUsageThisKey > 1) {
         for (SshConnection oldConnection : connectionWhichHasUsedConcretePrivateKey) {
            messageBuilder.append("\n - ");
            messageBuilder.append(oldConnection.getHeaderText());
         }
      } else {
         messageBuilder.append(" - ");
         messageBuilder.append(connectionWhichHasUsedConcretePrivateKey.get(0).getHeaderText());
      }
      return mBuilder.setMessage(messageBuilder.toString())
              .setCancelable(true)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle(R.string.delete_key_alert_title);
   }

   public AlertDialog.Builder getBuilder() {
      return mBuilder;
   }

   /**
    * Replaces the builder that later build calls change; earlier returned builders are not
    * affected.
    */
   public void setBuilder(AlertDialog.Builder builder) {
      mBuilder = builder;
   }
}
