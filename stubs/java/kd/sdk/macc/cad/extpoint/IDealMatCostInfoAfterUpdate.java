// Stand-in for the Cosmic SDK extension point kd.sdk.macc.cad.extpoint.IDealMatCostInfoAfterUpdate (written from this project's callers).
package kd.sdk.macc.cad.extpoint;

import java.util.List;

/** Extension point run after a cost update, with the ids of the material cost info rows written. */
public interface IDealMatCostInfoAfterUpdate {

    boolean dealMatCostInfoByIds(List<Long> matCostInfoIds);
}
