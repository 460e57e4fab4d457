package com.pribelix.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

}
