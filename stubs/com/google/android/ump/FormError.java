// Stand-in for UMP's FormError: a() is the error code, b() the message.
package com.google.android.ump;

public final class FormError {

    private final int code;
    private final String message;

    public FormError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
