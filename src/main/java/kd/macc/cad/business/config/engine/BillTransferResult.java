/*
 * Collects the output of one bill transfer run. It pairs each source bill with its target bill,
 * lists error messages as key-value maps, and maps entry ids to sequence numbers. The getters
 * return the live collections, so callers fill them in place.
 */
package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据转换结果
 */
public class BillTransferResult {


    // 源单 - 目标单
    private Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = new HashMap<>(16);

    //错误信息列表
    private List<Map<String, Object>> errorMsgList = new ArrayList<>(10);

    // 分录pkID - 序号
    private Map<Long, Integer> entryIdAndSeqMap = new HashMap<>(16);

    public List<Map<String, Object>> getErrorMsgList() {
        return errorMsgList;
    }

    public Map<DynamicObject, DynamicObject> getSrcAndTargetBillsMap() {
        return srcAndTargetBillsMap;
    }

    public Map<Long, Integer> getEntryIdAndSeqMap() {
        return entryIdAndSeqMap;
    }
}
