package com.server.auditor.ssh.client.utils;

import android.os.Bundle;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Set;

public class SshUtils {

   /**
    * Bundle keys; insert and extract for the same field must use the same constant, and changing a
    * value stops reading bundles written with the old key.
    */
   private static final String PASSWORD = "password";
   private static final String PRIVATE_KEY = "privateKey";

   private static final String PUBLIC_KEY = "publickey";
   private static final String TITLE_OF_KEY = "titlteOfKey";
   private static final String PASS_PHRASE = "passPhrase";

   private static final String USER = "user";
   private static final String HOST = "hostName";
   private static final String PORT = "port";

   /**
    * Private constructor, so the class is used only through its static methods.
    */
   private SshUtils() {
   }

   public static URI makeSshUri(String user, String host, int port) {

      URI uri;

      try {

         uri = new URI(String.format("ssh://%s@%s:%d", user, host, (port == -1) ? 22 : port));

         // The URI constructor can accept a string but leave host or user info null when the
         // authority does not parse as user@host:port; such results are turned into null as well.
         if ((uri.getHost() == null) || uri.getUserInfo() == null) {
            uri = null;
         }
      } catch (URISyntaxException e) {
         e.printStackTrace();
         // A syntax error also yields null, so every caller must check the result.
         uri = null;
      }

      return uri;
   }

   public static String extractHost(Bundle extras) {

      return extras.getString(HOST);
   }

   public static Bundle insertHost(String host, Bundle destination) {

      destination.putString(HOST, host);
      return destination;
   }

   public static int extractPort(Bundle extras) {

      // getInt returns 0 for a missing key, and makeSshUri keeps 0 because only -1 is mapped to
      // 22.
      return extras.getInt(PORT);
   }

   public static Bundle insertPort(int port, Bundle destination) {

      destination.putInt(PORT, port);
      return destination;
   }

   public static String extractUser(Bundle extras) {

      return extras.getString(USER);
   }

   public static Bundle insertUser(String user, Bundle destination) {

      destination.putString(USER, user);
      return destination;
   }

   public static String extractPassword(Bundle extras) {

      return extras.getString(PASSWORD);
   }

   public static Bundle insertPassword(String password, Bundle destination) {

      destination.putString(PASSWORD, password);
      return destination;
   }

   public static URI extractUri(Bundle extras) {

      // Returns null whenever makeSshUri rejects the stored parts.
      return SshUtils.makeSshUri(SshUtils.extractUser(extras),
              SshUtils.extractHost(extras), SshUtils.extractPort(extras));
   }

   public static Bundle insertUri(URI uri, Bundle destination) {

      // A URI without an explicit port stores -1 here, which extractUri later turns back into 22.
      insertHost(uri.getHost(), destination);
      insertPort(uri.getPort(), destination);
      insertUser(uri.getUserInfo(), destination);
      return destination;
   }

   public static Bundle insertPrivateKey(String keyString, Bundle destination) {

      destination.putString(PRIVATE_KEY, keyString);
      return destination;
   }

   public static String extractPrivateKey(Bundle extras) {

      return extras.getString(PRIVATE_KEY);
   }

   public static Bundle insertPublicKey(String keyString, Bundle destination) {

      destination.putString(PUBLIC_KEY, keyString);
      return destination;
   }

   public static String extractPublicKey(Bundle extras) {

      return extras.getString(PUBLIC_KEY);
   }

   public static Bundle insertPassPhrase(String passphrase, Bundle destination) {

      destination.putString(PASS_PHRASE, passphrase);
      return destination;
   }

   public static Bundle insertTitleOfKey(String title, Bundle destination) {

      destination.putString(TITLE_OF_KEY, title);
      return destination;
   }

   public static String extractPassPhrase(Bundle extras) {

      return extras.getString(PASS_PHRASE);
   }

   /**
    * Writes three entries; the overload below writes the title as well. Null values are stored as
    * given.
    */
   public static Bundle insertKey(String publicKey, String privateKey, String passPhrase, Bundle destination) {

      insertPublicKey(publicKey, destination);
      insertPrivateKey(privateKey, destination);
      insertPassPhrase(passPhrase, destination);
      return destination;
   }

   public static Bundle insertKey(String title, String publicKey, String privateKey, String passPhrase,
           Bundle destination) {

      insertTitleOfKey(title, destination);
      insertPublicKey(publicKey, destination);
      insertPrivateKey(privateKey, destination);
      insertPassPhrase(passPhrase, destination);
      return destination;
   }

   public static String[] convertUriSetToArray(Set<URI> uris) {

      // The array is sized from the set, and its order follows the set's iterator.
      String[] elements = new String[uris.size()];
      Iterator<URI> iterator = uris.iterator();
      int i = 0;
      while (iterator.hasNext())
         elements[i++] = iterator.next().toString();
      return elements;
   }

   public static String getLastPathSegment(URI uri) {

      // "/a/b" splits to ["", "a", "b"] and gives "b"; "/" splits to an empty array and gives "".
      // The URI must have a path, since getPath is null for opaque URIs.
      final String[] uriSplited = uri.getPath().split("/");
      return uriSplited.length == 0 ? "" : uriSplited[uriSplited.length - 1];
   }
}
