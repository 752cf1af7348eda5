/*
 * Unchecked exception carrying a business error message, optionally with its cause. The tests
 * recognise failures by its message text.
 */
package kd.sys.ricc.exception;

/**
 * 配置传输的业务异常
 */
public class RiccBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RiccBizException(String message) {
        super(message);
    }

    public RiccBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
