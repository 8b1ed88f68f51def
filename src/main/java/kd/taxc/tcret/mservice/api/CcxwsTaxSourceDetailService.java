package kd.taxc.tcret.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 查询房产申报单id
 */
public interface CcxwsTaxSourceDetailService {

    /**
     * 根据申报表id查询税源明细
     */
    Map<String, Object> getTaxSourceDetailBySbbId(Long sbbId);

    /**
     * 查询申报表id
     *
     * @param orgList        组织id
     * @param declareDate    所属期
     * @param category       类别
     * @param taxAuthorityId 税务机关id
     */
    Map<String, Object> queryFcsIdsByDeclareDate(List<Long> orgList, Date declareDate, String category, Long taxAuthorityId);
}
