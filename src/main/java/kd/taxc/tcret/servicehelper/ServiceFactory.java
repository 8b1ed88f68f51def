/*
 * Maps fixed service names to fully qualified implementation class names and turns a name into an
 * object at call time. The static block fills the map once when the class loads, and getService
 * only reads it afterwards. Callers pass a registered key, get back a plain Object from
 * TypesContainer for the mapped class, and must cast it themselves. An unregistered key fails at
 * once with a localized error rather than returning null.
 */
package kd.taxc.tcret.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

/**
 * Service工厂类
 */
public class ServiceFactory {

    // 注册服务名称和实现类的映射关系
    private static Map<String, String> serviceMap = new ConcurrentHashMap<>();

    static {
        // Keys are the only lookup handle and need not match the class's simple name, for example
        // "CcxwsTaxSourceDetailService" resolves to CcxwsTaxSourceServiceImpl. A repeated key
        // would silently replace the earlier class name, so adding a service needs a key that is
        // not already present.
        serviceMap.put("CcxwsZbHbUpgradePlugin", "kd.taxc.tcret.mservice.upgrade.CcxwsZbHbUpgradePlugin");
        serviceMap.put("AccrualService", "kd.taxc.tcret.mservice.accrual.AccrualServiceImpl");
        serviceMap.put("DeclareService", "kd.taxc.tcret.mservice.declare.DeclareServiceImpl");
        serviceMap.put("TaxableListQueryService", "kd.taxc.tcret.mservice.taxrange.TaxableListQueryServiceImpl");
        serviceMap.put("PollutionBaseDataUpgradePlugin", "kd.taxc.tcret.mservice.upgrade.PollutionBaseDataUpgradePlugin");
        serviceMap.put("TcretQueryReportUpgradePlugin", "kd.taxc.tcret.mservice.upgrade.TcretQueryReportUpgradePlugin");
        serviceMap.put("InvoiceNameUpgradeService", "kd.taxc.tcret.mservice.upgrade.InvoiceNameUpgradeService");
        serviceMap.put("AccrualProjectNameUpgradeService", "kd.taxc.tcret.mservice.upgrade.AccrualProjectNameUpgradeService");
        serviceMap.put("YhsTaxSourceService", "kd.taxc.tcret.mservice.yhs.YhsTaxSourceServiceImpl");
        serviceMap.put("SzysDeclareQueryUpgradeService", "kd.taxc.tcret.mservice.upgrade.SzysDeclareQueryUpgradeService");
        serviceMap.put("YhsTzSyxxBillnoUpgradeService","kd.taxc.tcret.mservice.upgrade.YhsTzSyxxBillnoUpgradeService");
        serviceMap.put("FcsAccrualdetailUpgradeService","kd.taxc.tcret.mservice.upgrade.FcsAccrualdetailUpgradeService");
        serviceMap.put("FcsTdsSourceDetailUpgradeService","kd.taxc.tcret.mservice.upgrade.FcsTdsSourceDetailUpgradeService");
        serviceMap.put("YhsAccrualDetailTaxLimitUpgradeService","kd.taxc.tcret.mservice.upgrade.YhsAccrualDetailTaxLimitUpgradeService");
        serviceMap.put("TcretCcxwsInfoDateUpgradeService","kd.taxc.tcret.mservice.upgrade.TcretCcxwsInfoDateUpgradeService");
        serviceMap.put("SolidWasteSourceUpgradeService","kd.taxc.tcret.mservice.upgrade.SolidWasteSourceUpgradeService");
        serviceMap.put("TcretQueryReportUpgradeNewPlugin", "kd.taxc.tcret.mservice.upgrade.TcretQueryReportUpgradeNewPlugin");
        serviceMap.put("CcxwsTaxSourceDetailService", "kd.taxc.tcret.mservice.taxsource.CcxwsTaxSourceServiceImpl");
        serviceMap.put("DraftWriteBackService", "kd.taxc.tcret.mservice.draft.DraftWriteBackServiceImpl");
        serviceMap.put("TcretAppendPermItemUpgradeService", "kd.taxc.tcret.mservice.upgrade.TcretAppendPermItemUpgradeService");
        serviceMap.put("TcretPermItemUpgradeService", "kd.taxc.tcret.mservice.upgrade.TcretPermItemUpgradeService");
        serviceMap.put("YhsAccountUpgradeService", "kd.taxc.tcret.mservice.upgrade.YhsAccountUpgradeService");
        serviceMap.put("FormParamsUpgradeService", "kd.taxc.tcret.mservice.upgrade.FormParamsUpgradeService");
        serviceMap.put("TcretBusinessDimensionFlexUpgradeService", "kd.taxc.tcret.mservice.upgrade.TcretBusinessDimensionFlexUpgradeServiceImpl");
        serviceMap.put("YhsTzYnseAndJmseUpdService", "kd.taxc.tcret.mservice.upgrade.YhsTzYnseAndJmseUpdService");
        serviceMap.put("TcretRulePermItemUpgradeService", "kd.taxc.tcret.mservice.upgrade.TcretRulePermItemUpgradeService");
        serviceMap.put("TcretRuleSpanTcsdPermItemUpgradeService", "kd.taxc.tcret.mservice.upgrade.TcretRuleSpanTcsdPermItemUpgradeService");
        serviceMap.put("TcretCjfcyzPermItemUpgradeService", "kd.taxc.tcret.mservice.upgrade.TcretCjfcyzPermItemUpgradeService");
        serviceMap.put("SzysRuleFetchMainUpdateService", "kd.taxc.tcret.mservice.upgrade.SzysRuleFetchMainUpdateService");
        serviceMap.put("SzysDeclareDetailTsdUpdateService", "kd.taxc.tcret.mservice.upgrade.SzysDeclareDetailTsdUpdateService");
    }

    /**
     * 根据service名称获取service
     * @param serviceName Service name
     * @return Service
     * @see ServiceFactory#serviceMap
     */
    public static Object getService(String serviceName) {
        // The lookup is exact and case-sensitive, so "declareservice" does not find the
        // "DeclareService" entry.
        String className = serviceMap.get(serviceName);
        // A missing key is turned into an exception here, so no unregistered name ever reaches
        // TypesContainer. A null serviceName would throw from ConcurrentHashMap.get before this
        // check.
        if (className == null) {
            // The app and cluster names only fill the error message, which tells the reader where
            // the lookup ran.
            String appName = Instance.getAppName();
            String clusterName = Instance.getClusterName();
            // “%1$s”对应的服务实现在%2$s: %3$s未找到。
            throw new RuntimeException(String.format(ResManager.loadKDString("“%1$s”对应的服务实现在%2$s: %3$s未找到。", "ServiceFactory_0",
                    "taxc-tcret-mservice", new Object[0]), serviceName, clusterName, appName));
        }

        // The class is named by a string, so a wrong entry in the map, such as a misspelled
        // package, only shows up when this line runs and not at compile time. The returned Object
        // has to be cast by the caller to the interface it expects.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
