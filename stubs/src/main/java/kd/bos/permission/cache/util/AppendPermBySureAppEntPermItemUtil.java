// Stand-in for the platform's permission append: grants are records of entity perm_roleperm {role, app, entity, permitem}.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppendPermBySureAppEntPermItemUtil {

    /**
     * Row [oldApp, oldEntity, oldItem, newApp, newEntity, newItem, ...]: every role holding the old
     * item on the old entity within the old app also gets the new item on the new entity within
     * the new app. A null app matches any app and the new grant keeps the old one's app.
     */
    public static PermResult upgrade(List<Object[]> rows, StringBuilder info) {
        List<DynamicObject> grants = BusinessDataServiceHelper.find("perm_roleperm", null);
        List<DynamicObject> added = new ArrayList<>();
        for (Object[] row : rows) {
            if (row.length < 6) {
                continue;
            }
            int count = 0;
            for (DynamicObject grant : new ArrayList<>(grants)) {
                if ((row[0] == null || Objects.equals(row[0], grant.get("app"))) && Objects.equals(row[1], grant.get("entity"))
                        && Objects.equals(row[2], grant.get("permitem"))) {
                    Object app = row[3] == null ? grant.get("app") : row[3];
                    boolean held = grants.stream().anyMatch(g -> Objects.equals(g.get("role"), grant.get("role")) && Objects.equals(g.get("app"), app)
                            && Objects.equals(g.get("entity"), row[4]) && Objects.equals(g.get("permitem"), row[5]));
                    if (!held) {
                        DynamicObject grantNew = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
                        grantNew.set("role", grant.get("role"));
                        grantNew.set("app", app);
                        grantNew.set("entity", row[4]);
                        grantNew.set("permitem", row[5]);
                        grants.add(grantNew);
                        added.add(grantNew);
                        count++;
                    }
                }
            }
            info.append(String.format("%s.%s -> %s.%s: %d grants appended%n", row[1], row[2], row[4], row[5], count));
        }
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        return new PermResult(true);
    }
}
