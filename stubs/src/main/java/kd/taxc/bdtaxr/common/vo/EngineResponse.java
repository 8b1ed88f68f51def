// Stand-in for the tax base module's engine response.
package kd.taxc.bdtaxr.common.vo;

public class EngineResponse {

    private boolean success;
    private String code;
    private String message;
    private Object data;

    public static EngineResponse success(String message, Object data) {
        EngineResponse response = new EngineResponse();
        response.success = true;
        response.code = "200";
        response.message = message;
        response.data = data;
        return response;
    }

    public static EngineResponse failByMsgCode(String message, String code) {
        EngineResponse response = new EngineResponse();
        response.code = code;
        response.message = message;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
