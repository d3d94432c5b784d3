/*
 * Shared connectivity flag, written by DownloadReceiver on each connectivity broadcast and false
 * before the first one.
 */
package com.garvivan.android;

abstract public class NetworkState
{
  static Boolean connected = false;
}
