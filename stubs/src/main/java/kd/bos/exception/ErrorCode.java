// 宿主平台的替身（在此运行本项目用）：错误码。
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    /**
     * The code argument is dropped in this stub, so only the message survives, whereas the
     * platform's ErrorCode keeps the code and returns it from getCode.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
