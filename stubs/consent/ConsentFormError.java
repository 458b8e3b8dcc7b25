/* Stand-in for the consent SDK (not served in this build): a consent form error. */
package consent;

public class ConsentFormError {
    private final int errorCode;
    private final String errorMessage;

    public ConsentFormError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
