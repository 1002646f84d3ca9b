package data.model;

/**
 * Answer to a login code request (a=3): status 1 when a code was e-mailed, else the server's error.
 */
public class LoginTokenRequest {

    private Integer status;
    private String error;

    public Integer getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
