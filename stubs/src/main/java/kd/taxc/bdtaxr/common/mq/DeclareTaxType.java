// Stand-in for the tax base module's declared tax types.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {
    FCS("房产税"),
    CZTDSYS("城镇土地使用税"),
    YHS("印花税");

    private final String localTaxName;

    DeclareTaxType(String localTaxName) {
        this.localTaxName = localTaxName;
    }

    public String getLocalTaxName() {
        return localTaxName;
    }
}
