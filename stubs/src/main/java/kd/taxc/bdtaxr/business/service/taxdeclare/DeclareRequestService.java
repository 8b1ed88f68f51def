// Stand-in for the tax base module's declaration request service.
package kd.taxc.bdtaxr.business.service.taxdeclare;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface DeclareRequestService {

    DeclareRequestModel build(String declareRequestData);
}
