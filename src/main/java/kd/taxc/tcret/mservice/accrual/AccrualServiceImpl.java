/*
 * Turns a JSON accrual request into an accrual calculation DTO, then validates and generates the
 * accrual work while holding a distributed lock. Failures and lock contention produce a failure
 * response with code 400 or 500. In those cases any number held in the DTO's recycle info is
 * handed back to the code rule. The response carries the period start and end dates when the DTO
 * is non-empty, and it is returned as a JSON string.
 */
package kd.taxc.tcret.mservice.accrual;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.dto.CodeRuleRecycleDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcret.business.accrual.AccrualRequestValidator;
import kd.taxc.tcret.business.accrual.AccrualServiceHelper;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.mservice.api.AccrualService;

import org.apache.commons.lang3.StringUtils;

public class AccrualServiceImpl implements AccrualService {
    private static Log logger  =  LogFactory.getLog(AccrualServiceImpl.class);
    public static final String BAD_REQUEST = "400";
    public static final String SERVICE_ERROR = "500";
    private static final String CCXWS = "TCRET_ACCRUAL_LOCK_";
    @Override
    public String generate(String request) {
        // Starts as the success response; only the lock-timeout branch and the catch blocks
        // replace it.
        EngineResponse response = EngineResponse.success(ResManager.loadKDString("计提底稿任务生成成功。", "AccrualServiceImpl_0", "taxc-tcret-mservice", new Object[0]), null);
        // An empty DTO rather than null, so the catch blocks can still call setResponseData and
        // read getCodeRuleRecycleDto when deserializing or building fails first.
        AccrualCalcDto accrualCalcDto = new AccrualCalcDto();
        try {
            AccrualRequest requestVo = SerializationUtils.fromJsonString(request, AccrualRequest.class);
            accrualCalcDto = AccrualServiceHelper.buildAccrualCalcDto(requestVo);
            logger.info("==kd.taxc.tcret.mservice.accrual.AccrualServiceImpl.generate==生成数据编号：{}",accrualCalcDto.getBillNo());
            // The lock key joins org id, formatted period start, period end and category, so only
            // one request per combination runs at a time; try-with-resources releases the lock on
            // exit.
            try(DLock lock = DLock.create(CCXWS+ requestVo.getOrgId() + DateUtils.format(requestVo.getSkssqq()) + DateUtils.format(requestVo.getSkssqz()) +requestVo.getCategory())){
                // Waits up to 30000 ms; on timeout the request is rejected as a duplicate running
                // task with code 400.
                if (lock.tryLock(30000L)) {
                    AccrualRequestValidator.validateAndSetDefault(accrualCalcDto);
                    AccrualServiceHelper.generate(accrualCalcDto);
                    setResponseData(response, accrualCalcDto);
                }else{
                    response = EngineResponse.failByMsgCode(ResManager.loadKDString("计提底稿任务生成失败，已存在相同任务正在执行。", "AccrualServiceImpl_1", "taxc-tcret-mservice", new Object[0]),BAD_REQUEST);
                    setResponseData(response, accrualCalcDto);
                    recycleNumber(accrualCalcDto.getCodeRuleRecycleDto());
                }
            }
        }catch(KDBizException e){
            logger.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(),BAD_REQUEST);
            setResponseData(response, accrualCalcDto);
            recycleNumber(accrualCalcDto.getCodeRuleRecycleDto());
        }catch (Exception e){
            logger.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(),SERVICE_ERROR);
            setResponseData(response, accrualCalcDto);
            recycleNumber(accrualCalcDto.getCodeRuleRecycleDto());
        }
        return SerializationUtils.toJsonString(response);
    }

    private void setResponseData(EngineResponse response, AccrualCalcDto accrualCalcDto) {
        // An empty DTO leaves the response without data.
        if(EmptyCheckUtils.isNotEmpty(accrualCalcDto)){
            Map<String,Object> data = new HashMap<>();
            data.put("skssqq", DateUtils.format(accrualCalcDto.getSkssqq()));
            data.put("skssqz", DateUtils.format(accrualCalcDto.getSkssqz()));
            response.setData(data);
        }
    }

    private void recycleNumber(CodeRuleRecycleDto codeRuleRecycleDto) {
        // Skips recycling when there is no recycle info or its number is null or empty.
        if(codeRuleRecycleDto != null && StringUtils.isNotEmpty(codeRuleRecycleDto.getNumber())){
            CodeRuleServiceHelper.recycleNumber(codeRuleRecycleDto.getEntityId(), codeRuleRecycleDto.getDataInfo(),codeRuleRecycleDto.getOrgId(), codeRuleRecycleDto.getNumber());
            logger.info("==kd.taxc.tcret.mservice.accrual.AccrualServiceImpl.recycleNumber==回收数据编号：{}",codeRuleRecycleDto.getNumber());
        }
    }

}
