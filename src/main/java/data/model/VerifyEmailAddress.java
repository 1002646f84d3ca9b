package data.model;

/**
 * Answer to a login code check (a=7): status 1 with the account's hash, else the server's error.
 */
public class VerifyEmailAddress {

    private Integer status;
    private String hash;
    private String error;

    public Integer getStatus() {
        return status;
    }

    public String getHash() {
        return hash;
    }

    public String getError() {
        return error;
    }
}
