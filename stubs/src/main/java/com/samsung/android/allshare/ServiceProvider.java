package com.samsung.android.allshare;

/**
 * Stand-in for the vendor file service: a service that ServiceConnector hands out.
 */
public interface ServiceProvider {
}
