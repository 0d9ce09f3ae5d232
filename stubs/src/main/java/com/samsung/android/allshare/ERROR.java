package com.samsung.android.allshare;

/**
 * Stand-in for the vendor file service: the result carried by its callbacks.
 */
public enum ERROR {
    SUCCESS,
    FAIL,
    ITEM_NOT_EXIST
}
