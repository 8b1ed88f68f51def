package kd.taxc.tcret.mservice.api;

import java.util.Map;

/**
 * 财产行为税申报服务
 */
public interface DeclareService {

    /**
     * 按请求（组织、执行时间、税务机关、税种）归集税源并生成申报数据，返回引擎响应的JSON
     */
    String generate(String request);

    /**
     * 查询申报表数据，并整理总表与减免数据
     */
    Map<String, Object> getProcessedDeclareData(Long modelId, Long sbbId);
}
