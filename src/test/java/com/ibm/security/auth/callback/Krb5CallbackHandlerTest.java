/*
 * Checks that Krb5CallbackHandler answers name, password and text-input callbacks from standard
 * input and prints text-output callbacks to standard output. It does this by swapping System.in
 * and System.out for a line-by-line fake keyboard and a buffer during one handle call.
 */
package com.ibm.security.auth.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;

import org.junit.Test;

public class Krb5CallbackHandlerTest {

    /** Standard input as a person types it: one line at a time. */
    private static InputStream typed(String... lines) {
        // Each bulk read returns at most the rest of the current line. A reader that buffers ahead
        // therefore gets one line per fill, as from a terminal, rather than all answers at once.
        return new InputStream() {
            private int line;
            private byte[] current = new byte[0];
            private int pos;

            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0];
            }

            public int read(byte[] b, int off, int len) {
                // The first read finds the empty array used up and loads the first line; after the
                // last line every read returns -1.
                if (pos == current.length) {
                    if (line == lines.length) {
                        return -1;
                    }
                    current = (lines[line++] + "\n").getBytes(StandardCharsets.UTF_8);
                    pos = 0;
                }
                // For example, alice plus its newline is six bytes, so a read asking for 8192 gets
                // 6 and the next call moves on to the secret line.
                int n = Math.min(len, current.length - pos);
                System.arraycopy(current, pos, b, off, n);
                pos += n;
                return n;
            }
        };
    }

    @Test
    public void answersCallbacksFromStandardInput() throws Exception {
        // The real streams are put back in the finally block so later tests write to the console
        // again.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(typed("alice", "secret", "/tmp/krb5cc"));
            System.setOut(new PrintStream(printed, true));
            NameCallback name = new NameCallback("name: ");
            PasswordCallback pwd = new PasswordCallback("password: ", false);
            TextInputCallback text = new TextInputCallback("file: ");
            // The three input callbacks take the typed lines in order, so name, password and file
            // must come in this order.
            new Krb5CallbackHandler().handle(new Callback[] { name, pwd, text,
                    new TextOutputCallback(TextOutputCallback.WARNING, "ticket expires soon"),
                    new TextOutputCallback(TextOutputCallback.ERROR, "no ticket") });
            assertEquals("alice", name.getName());
            assertArrayEquals("secret".toCharArray(), pwd.getPassword());
            assertEquals("/tmp/krb5cc", text.getText());
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String shown = printed.toString();
        assertTrue(shown, shown.contains("Warning: ticket expires soon"));
        assertTrue(shown, shown.contains("Error: no ticket"));
    }
}
