package kd.taxc.tcret.mservice.api;

/**
 * 计提底稿服务
 */
public interface AccrualService {

    /**
     * 按请求（组织、所属期、税种类别）生成计提底稿，返回引擎响应的JSON
     */
    String generate(String request);
}
