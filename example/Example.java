/*
 * Uses the library as an application would: a JAAS login through
 * com.ibm.security.auth.module.Krb5LoginModule, with Krb5CallbackHandler asking on the console
 * for the principal name and password, then prints the principal and the ticket-granting ticket
 * that the login put into the Subject. Given the key table of service/localhost, it also logs the
 * service in from it, establishes a GSS context from the user to the service (through SPNEGO when
 * the second argument is "spnego"), prints both ends' names and flags, and sends a wrapped message
 * from one end to the other. The Kerberos configuration is the file named by
 * -Djava.security.krb5.conf; the README shows how to run it against the test KDC.
 */
import com.ibm.security.auth.callback.Krb5CallbackHandler;
import com.ibm.security.jgss.GSSManagerImpl;

import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class Example {

    public static void main(String[] args) throws Exception {
        // The user is an initiator (the default role) that logs in with a password; with no
        // cache, the answer to the cache-file prompt is an empty line.
        LoginContext user = login(Map.of("useDefaultCcache", "false"));
        for (KerberosPrincipal principal : user.getSubject().getPrincipals(KerberosPrincipal.class)) {
            System.out.println("Principal: " + principal);
        }
        for (KerberosTicket ticket : user.getSubject().getPrivateCredentials(KerberosTicket.class)) {
            System.out.println("Ticket:    " + ticket.getClient() + " for " + ticket.getServer());
            System.out.println("           valid " + ticket.getStartTime() + " to "
                    + ticket.getEndTime() + ", session key type " + ticket.getSessionKeyType());
        }
        if (args.length > 0) {
            LoginContext service = login(Map.of("credsType", "acceptor", "principal",
                    "service/localhost", "useKeytab", args[0], "useDefaultKeytab", "false"));
            Oid mech = args.length > 1 && args[1].equals("spnego") ? GSSManagerImpl.MECH_TYPE_SPNEGO
                    : GSSManagerImpl.MECH_TYPE_KRB5;
            GSSManager manager = new GSSManagerImpl();
            GSSContext initiator = as(user, () -> manager.createContext(
                    manager.createName("service@localhost", GSSName.NT_HOSTBASED_SERVICE),
                    mech, null, GSSContext.INDEFINITE_LIFETIME));
            initiator.requestMutualAuth(true);
            GSSContext acceptor = as(service, () -> manager.createContext(manager.createCredential(
                    null, GSSCredential.INDEFINITE_LIFETIME, mech, GSSCredential.ACCEPT_ONLY)));
            byte[] token = new byte[0];
            while (!initiator.isEstablished()) {
                byte[] in = token;
                token = as(user, () -> initiator.initSecContext(in, 0, in.length));
                if (token != null && !acceptor.isEstablished()) {
                    byte[] out = token;
                    token = as(service, () -> acceptor.acceptSecContext(out, 0, out.length));
                }
            }
            for (GSSContext end : new GSSContext[] { initiator, acceptor }) {
                System.out.println((end.isInitiator() ? "Initiator" : "Acceptor") + ": "
                        + end.getSrcName() + " to " + end.getTargName() + " over " + end.getMech()
                        + ", mutual " + end.getMutualAuthState() + ", confidentiality "
                        + end.getConfState() + ", integrity " + end.getIntegState()
                        + ", replay detection " + end.getReplayDetState()
                        + ", sequence detection " + end.getSequenceDetState());
            }
            byte[] message = ("Hello from " + initiator.getSrcName()).getBytes("UTF-8");
            byte[] wrapped = initiator.wrap(message, 0, message.length, new MessageProp(0, true));
            MessageProp prop = new MessageProp(0, false);
            byte[] unwrapped = acceptor.unwrap(wrapped, 0, wrapped.length, prop);
            System.out.println("Unwrapped (confidential " + prop.getPrivacy() + "): "
                    + new String(unwrapped, "UTF-8"));
            service.logout();
        }
        user.logout();
    }

    /** Logs in through Krb5LoginModule with the given options. */
    private static LoginContext login(Map<String, String> options) throws Exception {
        LoginContext lc = new LoginContext("Example", new Subject(), new Krb5CallbackHandler(),
                new Configuration() {
                    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                        return new AppConfigurationEntry[] { new AppConfigurationEntry(
                                "com.ibm.security.auth.module.Krb5LoginModule",
                                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
                    }
                });
        lc.login();
        return lc;
    }

    private static <T> T as(LoginContext lc, PrivilegedExceptionAction<T> action) throws Exception {
        return Subject.doAs(lc.getSubject(), action);
    }
}
