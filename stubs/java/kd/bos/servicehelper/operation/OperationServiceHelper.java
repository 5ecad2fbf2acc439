// Stand-in for the Cosmic platform's kd.bos.servicehelper.operation.OperationServiceHelper (written from this project's callers).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.DataStore;

/**
 * Runs a named operation of an entity on objects or ids. save writes the objects; delete removes them;
 * the others set the bill status ("billstatus", else "status"): submit B, audit / op_confirm C,
 * unsubmit / unaudit / op_unconfirm A. No plug-ins or validators run here, except the allocation bills' confirm:
 * op_confirm needs allocstatus "1" (allocated) and sets "2"; op_unconfirm needs "2" and sets "1".
 */
public class OperationServiceHelper {

    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "op_confirm", "C",
            "unsubmit", "A", "unaudit", "A", "op_unconfirm", "A");

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        for (Object o : dataEntities) {
            ids.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        if ("save".equals(operationKey)) {
            for (DynamicObject obj : DataStore.save(dataEntities)) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        } else if ("delete".equals(operationKey)) {
            DataStore.delete(type, ids);
            result.getSuccessPkIds().addAll(ids);
        } else if (STATUS.containsKey(operationKey)) {
            String field = type.getProperties().get("billstatus") != null ? "billstatus" : "status";
            boolean alloc = operationKey.startsWith("op_") && type.getProperties().get("allocstatus") != null;
            List<DynamicObject> objs = new ArrayList<>();
            for (DynamicObject obj : DataStore.load(type, ids)) {
                if (alloc && !("op_confirm".equals(operationKey) ? "1" : "2").equals(obj.getString("allocstatus"))) {
                    result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), obj.getString("billno")
                            + ("op_confirm".equals(operationKey) ? "：只有已分配的单据才能确认。" : "：只有已确认的单据才能反确认。")));
                    continue;
                }
                obj.set(field, STATUS.get(operationKey));
                if (alloc) {
                    obj.set("allocstatus", "op_confirm".equals(operationKey) ? "2" : "1");
                }
                objs.add(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            DataStore.save(objs.toArray(new DynamicObject[0]));
        } else {
            for (Object id : ids) {
                result.addErrorInfo(new OperateErrorInfo(id, "Operation " + operationKey + " of " + entityName + " is not known to this platform stand-in."));
            }
        }
        return result;
    }
}
