/*
 * Exception for encryption and decryption failures. Both constructors pass this class's name on to
 * KrbException, together with either a message key and its arguments, or a message plus a flag
 * saying whether it is a key to be translated.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * This Exception is thrown when an error occurs while encrypting or decrypting data.
 */
public class KrbCryptoException extends KrbException
{

    /**
     * The name of the class.
     */
    private static final String className =
        "com.ibm.security.krb5.internal.crypto.KrbCryptoException";

    /**
     * Compile-generated serial version UID.
     */
    private static final long serialVersionUID = 2197903121180605165L;

    /**
     * Constructs an instance of KrbCryptoException.
     *
     * @param messageKey the key of the message to be retrieved from the message resources.
     *
     * @param messageArguments the arguments to be inserted into the message.
     */
    public KrbCryptoException(String messageKey, Object[] messageArguments)
    {
        super(className, messageKey, messageArguments);
    }

    /**
     * Constructs an instance of KrbCryptoException.
     *
     * @param message the message or the key of the message.
     *
     * @param i18nFlag whether the message is internationalized.
     */
     public KrbCryptoException(String message, boolean i18nFlag)
    {
        // Des3EType uses this form, passing an exception's toString text with the flag set to
        // true.
        super(className, message, i18nFlag);
    }

}
