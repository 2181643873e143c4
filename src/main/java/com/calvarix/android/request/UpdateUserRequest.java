package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Changes the account's email and username (member/updateAccount).
 */
public class UpdateUserRequest extends StatusRequest {

    public UpdateUserRequest(Context context, Handler handler) {
        super(context, handler);
    }
}
