/*
 * Holds one process-wide instance, created at class load, that reads optional settings from
 * jgss.ini in the user's home directory. A missing or unreadable file leaves an empty Properties
 * object, never null. main prints the package title and version and the settings path, and with -v
 * it also lists every loaded property.
 */
package com.ibm.security.jgss;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

class JGSS {

    private Properties properties = null;
    private static final JGSS instance = new JGSS();
    private final Package pkg = Package.getPackage("com.ibm.security.jgss");
    private String pFile = null;

    private JGSS() {
        properties = new Properties();

        try {

            // user.home is read with privilege, so loading does not depend on the permissions of
            // whichever code first touches this class.
            String userHome = (String) AccessController
                    .doPrivileged(new PrivilegedAction() {
                        public Object run() {
                            return System.getProperty("user.home");
                        }
                    });
            // The path is stored before the file is opened, so getPropertiesFileName reports it
            // even when the file does not exist.
            pFile = userHome + File.separator + "jgss.ini";
            // Any failure to open or parse the file is silently ignored.
            try (FileInputStream propsfis = new FileInputStream(pFile)) {
                properties.load(propsfis);
            }
        } catch (Exception exc) {
        }

    }

    public static JGSS getInstance() {
        return instance;
    }

    public Package getPackage() {
        return pkg;
    }

    public Properties getProperties() {
        return properties;
    }

    String getPropertiesFileName() {
        return pFile;
    }

    public static void main(String[] arg) {
        JGSS jgss = JGSS.getInstance();

        Package pkg = jgss.getPackage();
        // Implementation title and version come from the jar manifest and print as null when
        // absent.
        String pkgInfo = "\nIBM JGSS package " + pkg.getName() + "\n"
                + pkg.getImplementationTitle() + "\nVersion: "
                + pkg.getImplementationVersion() + "\n";
        System.out.println(pkgInfo);

        System.out.println("\nJGSS Properties File:" + "\n\t"
                + jgss.getPropertiesFileName());

        if (arg.length > 0 && arg[0].equals("-v")) {
            Properties props = jgss.getProperties();
            if (props != null) {
                props.list(System.out);
            } else {
                System.out.println("JGSS: No properties found.");
            }
        }

    }

}
