/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private final String billNo;

    public MainEntityType(String name, String billNo, String... propertyNames) {
        super(name, propertyNames);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
