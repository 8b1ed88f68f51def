// Stand-in for the tax base module's declaration request service: the model is read from its JSON.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DeclareRequestServiceImpl implements DeclareRequestService {

    @Override
    public DeclareRequestModel build(String declareRequestData) {
        return SerializationUtils.fromJsonString(declareRequestData, DeclareRequestModel.class);
    }
}
