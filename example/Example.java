/*
 * Uses the library as an application would: a JAAS login through
 * com.ibm.security.auth.module.Krb5LoginModule, with Krb5CallbackHandler asking on the console
 * for the principal name and password, then prints the principal and the ticket-granting ticket
 * that the login put into the Subject, and logs out. The Kerberos configuration is the file named
 * by -Djava.security.krb5.conf; the README shows how to run it against the test KDC.
 */
import com.ibm.security.auth.callback.Krb5CallbackHandler;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

public class Example {

    public static void main(String[] args) throws Exception {
        // One login module: an initiator (the default role) that logs in with a password; with
        // no cache, the answer to the cache-file prompt is an empty line.
        Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        "com.ibm.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        Map.of("useDefaultCcache", "false")) };
            }
        };
        LoginContext lc = new LoginContext("Example", new Subject(), new Krb5CallbackHandler(),
                config);
        lc.login();

        Subject subject = lc.getSubject();
        for (KerberosPrincipal principal : subject.getPrincipals(KerberosPrincipal.class)) {
            System.out.println("Principal: " + principal);
        }
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            System.out.println("Ticket:    " + ticket.getClient() + " for " + ticket.getServer());
            System.out.println("           valid " + ticket.getStartTime() + " to "
                    + ticket.getEndTime() + ", session key type " + ticket.getSessionKeyType());
        }
        lc.logout();
    }
}
