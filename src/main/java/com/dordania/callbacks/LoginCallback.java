/*
 * Callback contract for logging in: sending the SMS code and the login itself each report success
 * or failure.
 */
package com.dordania.callbacks;

public interface LoginCallback extends ActionCallback {
    void sendSmsCodeSucc();

    void sendSmsCodeFail(String failMsg);

    /**
     * Login failure carries a numeric resultCode beside the message, so listeners can branch on
     * it.
     */
    void loginFail(int resultCode, String failedMsg);

    void loginSucc();

    /**
     * Concrete with empty bodies, so it can be created directly.
     */
    static class Stub implements LoginCallback {
        @Override
        public void sendSmsCodeSucc() {
        }

        @Override
        public void sendSmsCodeFail(String failMsg) {
        }

        @Override
        public void loginFail(int resultCode, String failedMsg) {
        }

        @Override
        public void loginSucc() {
        }
    }
}
