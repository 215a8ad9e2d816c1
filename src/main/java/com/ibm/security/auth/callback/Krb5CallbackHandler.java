/*
 * Answers JAAS login callbacks on the console in two passes. The first pass scans the array,
 * printing each TextOutputCallback message to standard output at once and keeping the name,
 * password and text-input callbacks. The second pass prompts on standard error and reads standard
 * input for each kept callback, always in the order name, password, then text. Any other callback
 * type aborts with UnsupportedCallbackException during the scan, so no prompt is shown, though
 * messages scanned earlier are already printed.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A default console implementation of the CallbackHandler for Kerberos login.
 */
public class Krb5CallbackHandler implements CallbackHandler {

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

        // A null array is a no-op rather than an error, and an empty array also does nothing.
        if (callbacks == null)
            return;

        // If the array holds several callbacks of one kind, only the last one is kept and
        // answered.
        NameCallback nc = null;
        PasswordCallback pc = null;
        TextInputCallback tic = null;
        PropertyResource gpr = PropertyResource.getGeneralInstance();

        for (int i = 0; i < callbacks.length; i++)
            if (callbacks[i] instanceof NameCallback) {
                nc = (NameCallback) callbacks[i];
            } else if (callbacks[i] instanceof PasswordCallback) {
                pc = (PasswordCallback) callbacks[i];
            } else if (callbacks[i] instanceof TextInputCallback) {
                tic = (TextInputCallback) callbacks[i];
            } else if (callbacks[i] instanceof TextOutputCallback) {
                TextOutputCallback toc = (TextOutputCallback) callbacks[i];
                String type = null;

                // Message types outside the three known ones still print, under the generic label,
                // instead of failing.
                switch (toc.getMessageType()) {
                case TextOutputCallback.INFORMATION:
                    type = gpr.getString("INFORMATIONC");
                    break;
                case TextOutputCallback.WARNING:
                    type = gpr.getString("WARNINGC");
                    break;
                case TextOutputCallback.ERROR:
                    type = gpr.getString("ERRORC");
                    break;
                default:
                    type = gpr.getString("UNKNOWN_MSG_TYPEC");
                    break;
                }
                System.out.println(type + " " +
                                   toc.getMessage() + "\n");
                System.out.flush();
            } else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }

        if (nc != null) {
            System.err.print(nc.getPrompt());
            System.err.flush();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            // readLine returns null at end of input, so the name is then set to null.
            nc.setName(input.readLine());
        }
        if (pc != null) {
            System.err.print(pc.getPrompt());
            System.err.flush();
            char[] pwd = Password.readPassword(System.in);
            // When no password is read, the callback is left without one.
            if (pwd != null)
                pc.setPassword(pwd);
        }
        if (tic != null) {
            System.err.print(tic.getPrompt());
            System.err.flush();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            tic.setText(input.readLine());
        }
    } // end of handle()

}
