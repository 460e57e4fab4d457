/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.pribelix.android.sdk.internal.rich;

public class RichMessageKeys {
}
