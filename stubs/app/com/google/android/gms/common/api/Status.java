/*
 * Stand-in for the Play services client class of that name (see GoogleApiClient): the app only
 * names it as the type of a result callback.
 */
package com.google.android.gms.common.api;

public class Status {
}
