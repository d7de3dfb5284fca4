package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.CogNamerNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The credentials record stores the users log-in name and password. The default constructor uses a default
 * username and an empty password.
 *
 * The log-in name and password are encoded using the Encrypt class before being stored in the record data. However,
 * this must not be considered a secure way to transfer the passwords in any way.
 */
public class CredentialsRecord extends CogNamerRecord {

    /**
     * A string to store the user name.
     */
    private String mUsername = null;

    /**
     * A string to store the user's password.
     */
    private String mPassword = null;

    /**
     * Creates a new instance of the CredentialsRecord class and initializes it with an user name and a password.
     * @param login A string containing the user name.
     * @param passwd A string containing the password.
     */
    public CredentialsRecord(String login, String passwd) {
        mType = RecordType.CREDENTIALS;
        mUsername = login;
        mPassword = passwd;
        // av_encrypt returns an empty array for null or empty input, which is then written as an
        // empty string entry.
        byte[] encryptedLogin = Encrypt.av_encrypt(login);
        byte[] encryptedPassword = Encrypt.av_encrypt(passwd);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Login is written before password, and setData reads them back in that order.
            bos.write(CogNamerNode.makeString(new String(encryptedLogin, "UTF-8")));
            bos.write(CogNamerNode.makeString(new String(encryptedPassword, "UTF-8")));
            mData = bos.toByteArray();
        } catch (Exception e) {
            // Should not happen for the methods called
        }
    }

    /**
     * Creates a new instance of the CredentialsRecord class and initializes it with a default user name and empty
     * password.
     */
    public CredentialsRecord() {
        // fromStream uses this constructor, so a parsed record holds these values until setData
        // replaces them.
        this("admin", "");
    }

    /**
     * Sets the raw record data and decodes the user's credentials.
     * @param data A byte array containing the data read from the CogNamer record.
     */
    @Override
    public void setData(byte[] data) {
        super.setData(data);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            // Each entry is a varint length followed by that many bytes. If parsing fails, the raw
            // data are already stored and the name fields keep their previous values.
            mUsername = Encrypt.av_decrypt(CogNamerNode.readString(stream, (int)CogNamerNode.readVarInt(stream)));
            mPassword = Encrypt.av_decrypt(CogNamerNode.readString(stream, (int)CogNamerNode.readVarInt(stream)));
        } catch (Exception e) {
            // Should not happen, but just in case the data are invalid.
        }
    }

    /**
     * Gets the user name stored in the credentials record.
     * @return A string containing the user name.
     */
    public String getUserName() {
        return mUsername;
    }

    /**
     * Gets the password stored in the credentials record.
     * @return A string containing the password.
     */
    public String getPassword() {
        return mPassword;
    }
}
