package com.norlavik.library;

/**
 * Error reported by the library. It is unchecked, because it is thrown inside message handlers,
 * and Serializable, because the service sends it to the client in a Bundle as "error".
 */
public class IndoorsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public IndoorsException(String message) {
        super(message);
        this.errorCode = null;
    }

    public IndoorsException(ErrorCode errorCode) {
        super(errorCode.getErrorMessage());
        this.errorCode = errorCode;
    }

    /**
     * @return the code of this error, or null for an error created from a message
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
