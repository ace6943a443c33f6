package com.valrafen.cyii.cyiiapp.Classes.Digest;

/**
 * What one AsyncTaskSender login needs: the login URL and the credentials it authenticates with.
 */
public class SenderTaskParams {

    public String registrationId;
    public String loginUrl;
    public String email;
    public String password;

    /**
     * The constructor leaves loginUrl null. All fields are public and mutable.
     */
    public SenderTaskParams(String registrationId, String email, String password) {
        this.registrationId = registrationId;
        this.email = email;
        this.password = password;
    }
}
