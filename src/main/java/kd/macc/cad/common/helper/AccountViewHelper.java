/*
 * Expands a set of account IDs to every leaf account beneath them, walking the account tree one
 * level per query. Requested IDs that are already leaves are kept as they are. The walk stops once
 * a level has no non-leaf rows left.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountViewHelper {

    /** The leaf accounts (bd_accountview) under the given accounts, the given leaf accounts included. */
    public static Set<Long> getLeafAccountViewByIds(Set<Long> accountViewIds) {
        Set<Long> leaves = new HashSet<>(16);
        Set<Long> parents = new HashSet<>(16);
        // The first query sorts the requested IDs: leaves go straight into the result, and
        // non-leaves become the first level to expand.
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,isleaf",
                new QFilter("id", "in", accountViewIds).toArray())) {
            (row.getBoolean("isleaf") ? leaves : parents).add(row.getLong("id"));
        }
        // For example, a root with leaf children A and B and a subgroup C is handled in two
        // rounds: A and B are added first, then C's leaf children.
        while (!parents.isEmpty()) {
            Set<Long> children = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,isleaf",
                    new QFilter("parent", "in", parents).toArray())) {
                (row.getBoolean("isleaf") ? leaves : children).add(row.getLong("id"));
            }
            parents = children;
        }
        return leaves;
    }
}
