/*
 * Handles debug broadcasts in two ways: a "setpos" extra is split into two decimals and an
 * integer, which are applied to the Map held by the owner's static weak reference. Any other
 * broadcast is copied, given the keypress action and passed to the owner's normal key processing.
 */
package com.renvaren.dmdplayground.devices.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvaren.dmdplayground.map.Map;

import java.lang.ref.WeakReference;

/**
 * BroadcastReceiver for debug keypress injection.
 * Accepts regular keypress extras and a debug setpos extra.
 */
class DebugKeypressReceiver extends BroadcastReceiver {
  private static final String TAG = "RemoteCtrl";

  private final RemoteControllerReceiver owner;

  DebugKeypressReceiver(RemoteControllerReceiver owner) {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "DEBUG keypress inject: " + intent.getExtras());
    String setPos = intent.getStringExtra("setpos");
    if (setPos != null) {
      try {
        // Fewer than three parts, or an unparsable number, throws and is logged below. Extra parts
        // are ignored, so "1.5, 2.5, 3, x" calls setPosition(1.5, 2.5, 3).
        String[] parts = setPos.split(",");
        WeakReference<Map> mapRef = RemoteControllerReceiver.debugMapRef;
        // The reference is null until one is registered, and yields null once its map has been
        // collected.
        Map map = (mapRef != null) ? mapRef.get() : null;
        if (map != null) {
          map.setPosition(
              Double.parseDouble(parts[0].trim()),
              Double.parseDouble(parts[1].trim()),
              Integer.parseInt(parts[2].trim()));
          Log.i(TAG, "DEBUG setpos applied: " + setPos);
        } else {
          Log.w(TAG, "DEBUG setpos: no map instance registered");
        }
      } catch (Throwable t) {
        Log.w(TAG, "DEBUG setpos rejected: " + setPos, t);
      }
      // Returning here keeps a setpos broadcast from also being handled as a keypress.
      return;
    }
    // Forward as regular keypress
    Intent kp = new Intent(intent);
    kp.setAction(RemoteControllerReceiver.ACTION_KEYPRESS);
    // This path skips the sender identity check that the owner's own receiver runs first.
    owner.processKeyIntent(kp);
  }
}
