/*
 * Builds and fills the row or tile views used to show saved SSH hosts. makeCursorView inflates a
 * layout picked by view mode, creates a holder of the given class by reflection, looks up its four
 * widgets and stores the holder as the view's tag. bindTagToView later reads that tag back,
 * attaches a new SshConnection to it and writes the header and footer text. A view must therefore
 * pass through makeCursorView, with ConnectionViewHolder or a subclass as the tag class, before it
 * is bound.
 */
package com.server.auditor.ssh.client.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshCurrentUri;
import com.server.auditor.ssh.client.models.viewholders.ConnectionViewHolder;
import com.server.auditor.ssh.client.models.viewholders.ViewHolder;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import java.net.URI;

public class CursorUtils {

   public static <T extends ViewHolder> View makeCursorView(LayoutInflater inflater, Class<T> tag, SshNavigationDrawerActivity.ViewMode currentViewMode) {

      View cursor;
      // Any mode other than GRID_MODE gets the list layout.
      switch (currentViewMode) {
         case LIST_MODE:
            cursor = inflater.inflate(R.layout.sa_host_item, null);
            break;
         case GRID_MODE:
            cursor = inflater.inflate(R.layout.sa_pf_rule_grid_item, null);
            break;
         default:
            cursor = inflater.inflate(R.layout.sa_host_item, null);
            break;
      }
      T holder;
      try {
         // newInstance needs an accessible no-argument constructor; if that fails, the stack trace
         // is printed and null is returned, so callers must handle a null view.
         holder = tag.newInstance();
      } catch (InstantiationException e) {
         e.printStackTrace();
         return null;
      } catch (IllegalAccessException e) {
         e.printStackTrace();
         return null;
      }
      // Any of these lookups gives null if the inflated layout has no view with that id.
      holder.header = (TextView) cursor.findViewById(R.id.header_text);
      holder.footer = (TextView) cursor.findViewById(R.id.footer_text);
      holder.icon = (ImageView) cursor.findViewById(R.id.icon_image);
      holder.moreButton = (ImageView) cursor.findViewById(R.id.button_more);
      cursor.setTag(holder);

      return cursor;
   }

   public static ViewHolder bindTagToView(View view, URI uri, SshCurrentUri currentUri) {

      // Unpacks the stored connection settings and delegates to the full overload.
      return bindTagToView(view, uri, currentUri.getAlias(), currentUri.getColorScheme(), currentUri.getFontSize(), currentUri.getCharset());
   }

   @SuppressLint ("DefaultLocale")
   public static ConnectionViewHolder bindTagToView(View view, URI uri, String alias, String colorScheme, int fontSize, String charset) {

      // The cast throws ClassCastException unless the tag is a ConnectionViewHolder, as set by
      // makeCursorView.
      ConnectionViewHolder holder = (ConnectionViewHolder) view.getTag();
      holder.connection = new SshConnection(uri, alias, colorScheme, fontSize, charset);
      String infoHostName;

      // The port is shown only when it is not 22: user u, host h and port 2222 give "u@h:2222",
      // while port 22 gives "u@h".
      if (uri.getPort() != 22)
         infoHostName = String.format("%s@%s:%d", uri.getUserInfo(),
                                      uri.getHost(), uri.getPort());
      else
         infoHostName = String.format("%s@%s", uri.getUserInfo(),
                                      uri.getHost());
      // The footer is cleared here so that no text from an earlier bind of this view stays
      // visible.
      if (TextUtils.isEmpty(alias)) {
         holder.header.setText(infoHostName);
         holder.footer.setText("");
      } else {
         holder.header.setText(alias);
         holder.footer.setText(infoHostName);
      }
      return holder;
   }
}
