/*
 * Checked exception for failed network access; CartFragment's tasks catch it from ApiService calls
 * and show its own error code and message.
 */
package com.dordetor.app.mall.exceptions;

/*
 * @explain：联网出错时的异常
 * */
public class AccessInternetException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccessInternetException() {
    }

    public AccessInternetException(String msg) {
        super(msg);
    }

}
