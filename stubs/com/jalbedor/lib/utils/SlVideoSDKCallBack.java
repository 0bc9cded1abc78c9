package com.jalbedor.lib.utils;

/**
 * Stand-in for the maker's VIP-page callback: only its class name is handed on.
 */
public class SlVideoSDKCallBack {
}
