// 宿主平台的替身（在此运行本项目用）：业务异常。
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args));
    }
}
