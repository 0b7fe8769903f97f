/*
 * Bridges a call from the game's web page into the native activity. The "dosth" action takes its
 * first string argument and, unless it equals "5^", asks MainActivity.instance to run showFullAds
 * on the UI thread. It logs the argument either way.
 */
package com.velvotor.four.color.card;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GamePlugin extends CordovaPlugin {
     @Override
     public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

         if ("dosth".equals(action)) {
             final String content = args.getString(0);
             cordova.getActivity().runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     if (!"5^".equals(content))
                        MainActivity.instance.showFullAds();
                 }
             });
             Log.e("[dosth]",content);
             return true;
         }

         // Returning false tells Cordova the action is unknown, and Cordova reports that back to
         // the calling script as an error.
         return false;
     }
 }
