package com.jalbedor.snmi_sugg.Interface;

import android.app.Activity;

/**
 * Stand-in for the maker's feedback library: the callback the feedback form calls once a
 * suggestion is sent or has failed.
 */
public interface SuggestionInterface {
    void doReqSuccessed(Activity activity);

    void doReqFailed(Activity activity);
}
