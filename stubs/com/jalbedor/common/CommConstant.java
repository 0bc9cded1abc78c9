package com.jalbedor.common;

/**
 * Stand-in for the maker's constants library: only the flag the app reads.
 */
public class CommConstant {
    /** 是否由充电流程拉起 */
    public static boolean IS_POWERRECEIVER = false;
}
