/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status (the outcome of a
 * Play services call). Only the members the project uses.
 */
package com.google.android.gms.common.api;

public final class Status {
}
