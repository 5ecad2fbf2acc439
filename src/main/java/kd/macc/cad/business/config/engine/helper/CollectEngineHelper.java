/*
 * Builds the select list used to query a collection config's source bill. getSrcSelectFields
 * gathers the source fields named by the field map, the rule map and the formulas, then adds the
 * fixed aliases that transfers read. Most of those aliases go through addFirst, which keeps one
 * only when exists finds its path by walking entries and base-data references in the entity
 * metadata. Aliases are held in a LinkedHashMap, so the first writer of an alias wins and the
 * output follows insertion order.
 */
package kd.macc.cad.business.config.engine.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 归集引擎辅助：源单查询字段
 */
public class CollectEngineHelper {

    /**
     * 源单查询字段：映射、规则与公式用到的源单字段（以字段本身为别名），以及各目标单转换读取的固定别名
     * （id、billno、billtype、entryId/entryseq、subentryId/subentryseq、sonid/sonseq 等），源单有对应字段时才取。
     */
    public static String getSrcSelectFields(DynamicObject config, Map<String, String> fieldMap,
            Map<String, String> ruleMap) {
        // The config's sourcebill.id is taken as the entity name whose metadata is loaded.
        String sourceEntity = config.getString("sourcebill.id");
        MainEntityType type = EntityMetadataCache.getDataEntityType(sourceEntity);
        List<String> sourceFields = new ArrayList<>(32);
        if (fieldMap != null) {
            sourceFields.addAll(fieldMap.values());
        }
        if (ruleMap != null) {
            sourceFields.addAll(ruleMap.values());
        }
        for (Set<String> formulaFields : CostConfigService.getFormulaFieldMap(config).values()) {
            sourceFields.addAll(formulaFields);
        }
        // 别名 - 源单字段
        Map<String, String> fields = new LinkedHashMap<>(32);
        fields.put("id", "id");
        for (String sourceField : sourceFields) {
            // A mapped value may list several fields separated by commas; each one is trimmed, and
            // blank ones are skipped.
            for (String field : sourceField.split(",")) {
                field = field.trim();
                if ("entries.assgrp".equals(field)) {
                    // 辅助核算值（JSON）
                    addFirst(fields, type, "assgrpValue", "entries.assgrp.value", "entries.assgrp");
                } else if (!field.isEmpty()) {
                    // Mapped fields are selected under their own names, and some also add a
                    // companion alias. A productworkshop field adds its workshop org, a field
                    // containing bomid adds its version as bomversion, and a field containing
                    // repactivity adds its unit as repactivityunit. Only the first matching field
                    // fills each companion alias.
                    fields.put(field, field);
                    if ("productworkshop".equals(field)) {
                        addFirst(fields, type, "productworkshop.workshoporg", "productworkshop.workshoporg");
                    } else if (field.contains("bomid")) {
                        addFirst(fields, type, "bomversion", field + ".version");
                    } else if (field.contains("repactivity")) {
                        addFirst(fields, type, "repactivityunit", field + ".unit");
                    }
                }
            }
        }
        // Falls back to number when the source has no billno.
        addFirst(fields, type, "billno", "billno", "number");
        // When billtype is a base-data reference, its billformid is selected; otherwise the raw
        // field is used.
        addFirst(fields, type, "billtype", type.getProperties().get("billtype") instanceof BasedataProp
                ? "billtype.billformid" : "billtype");
        addFirst(fields, type, "auditdate", "auditdate");
        addFirst(fields, type, "bookdate", "bookdate");
        addFirst(fields, type, "isprocedure", "transactiontype.isprocedure");
        // Entities whose name starts with im_ also expose org under the alias invOrg.
        if (sourceEntity.startsWith("im_")) {
            addFirst(fields, type, "invOrg", "org");
        }
        String entry = ImportServiceHelper.getSrcEntry(type, sourceFields);
        // e is the first segment of the entry path plus a dot; for example, entry
        // entries.subentries gives e as "entries.", and the subentry aliases use
        // entries.subentries. With no entry, e is empty, so the entry-prefixed lookups below try
        // header fields instead.
        String e = entry == null ? "" : entry.split("\\.")[0] + ".";
        if (entry != null) {
            // entryId and entryseq are put directly, without an exists check, and they overwrite
            // any mapped field of the same name.
            fields.put("entryId", e + "id");
            fields.put("entryseq", e + "seq");
            if (entry.contains(".")) {
                fields.put("subentryId", entry + ".id");
                fields.put("subentryseq", entry + ".seq");
                // sonid and sonseq repeat the subentry id and seq under a second pair of aliases.
                fields.put("sonid", entry + ".id");
                fields.put("sonseq", entry + ".seq");
            }
        }
        addFirst(fields, type, "pnodeId", e + "pid");
        // Each status alias prefers the entry field and falls back to the header field of the same
        // name.
        addFirst(fields, type, "planstatus", e + "planstatus", "planstatus");
        addFirst(fields, type, "bizstatus", e + "bizstatus", "bizstatus");
        addFirst(fields, type, "producttype", e + "producttype", "producttype");
        addFirst(fields, type, "isrework", e + "isrework", "isrework");
        addFirst(fields, type, "billentry.isrework", "billentry.isrework");
        for (String core : new String[]{"corebillid", "corebillno", "corebillentryid", "corebillentryseq"}) {
            // Each core bill field is tried as e plus the name, then with an e_ prefix; for
            // example, entries.corebillno is tried before entries.e_corebillno.
            addFirst(fields, type, core, e + core, e + "e_" + core);
        }
        if ("gl_voucher".equals(sourceEntity)) {
            addFirst(fields, type, "voucherentry", "entries.id");
            addFirst(fields, type, "accountId", "entries.account");
            // 未映射金额时按配置的借贷金额类型取数（MfgfeeBillImportHelper.getVoucherDcAmount 按别名读取）
            String amountTypes = config.getString("expenseitemamt");
            for (String amountType : amountTypes == null ? new String[0] : amountTypes.split(",")) {
                if (!amountType.trim().isEmpty()) {
                    addFirst(fields, type, amountType.trim(), "entries." + amountType.trim());
                }
            }
        }
        StringBuilder select = new StringBuilder();
        // Emits the path alone when the alias equals the path, otherwise "path alias"; for
        // example, alias billno with path number gives "number billno". Entries are
        // comma-separated with no leading comma.
        fields.forEach((alias, path) -> select.append(select.length() == 0 ? "" : ",")
                .append(alias.equals(path) ? path : path + " " + alias));
        return select.toString();
    }

    /** Selects the first candidate path that the source has, under the alias, unless the alias is taken. */
    private static void addFirst(Map<String, String> fields, MainEntityType type, String alias, String... paths) {
        // An alias already present is never replaced, so earlier steps take priority.
        if (fields.containsKey(alias)) {
            return;
        }
        for (String path : paths) {
            if (exists(type, path)) {
                fields.put(alias, path);
                return;
            }
        }
    }

    /** Whether a path of entries, fields and base-data references exists on the entity. */
    private static boolean exists(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            // An id segment ends the walk and passes only when it is the last segment. A seq
            // segment after the first passes only when it is last.
            if ("id".equals(segs[i]) || (i > 0 && "seq".equals(segs[i]) && i == segs.length - 1)) {
                return i == segs.length - 1;
            }
            IDataEntityProperty p = type.getProperties().get(segs[i]);
            // The last segment must be a property of the current type, and any missing property
            // fails the check.
            if (p == null || i == segs.length - 1) {
                return p != null;
            }
            // An inner segment must be either an entry collection, whose row type is walked next,
            // or a base-data reference whose entity has metadata; anything else fails. For
            // example, productworkshop.workshoporg passes when productworkshop is base data whose
            // entity has workshoporg.
            if (p instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) p).getItemType();
            } else if (p instanceof BasedataProp && EntityMetadataCache.exists(((BasedataProp) p).getBaseEntityId())) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else {
                return false;
            }
        }
        return false;
    }
}
