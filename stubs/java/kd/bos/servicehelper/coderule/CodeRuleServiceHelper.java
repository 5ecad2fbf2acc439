// Stand-in for the Cosmic platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper (written from this project's callers).
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/** Bill numbers: the entity name in capitals, "-", and a sequence per entity ("CAD_COSTUPDATENEW-000001"). */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return getBatchNumber(entityName, dataEntity, orgId, 1)[0];
    }

    public static String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId, int count) {
        AtomicLong seq = SEQUENCES.computeIfAbsent(entityName, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%06d", entityName.toUpperCase(), seq.incrementAndGet());
        }
        return numbers;
    }
}
