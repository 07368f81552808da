// Stand-in for the landscape server (SLD): an OData error answer (HTTP status, code, message).
package stubs.sld;

public class SldException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int status;
    private final String code;

    public SldException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
