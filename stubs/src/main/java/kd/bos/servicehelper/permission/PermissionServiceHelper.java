// Stand-in for the platform's permission service.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {

    /** Row [oldEntity, oldItem, newEntity, newItem, ...], within any app; a row of fewer than 4 values is passed over. */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        List<Object[]> withApps = new ArrayList<>();
        for (Object[] row : rows) {
            withApps.add(row.length < 4 ? new Object[0] : new Object[]{null, row[0], row[1], null, row[2], row[3]});
        }
        return AppendPermBySureAppEntPermItemUtil.upgrade(withApps, info);
    }
}
