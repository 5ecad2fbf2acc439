/*
 * Holds the source text together with its resource id and project. getDescription resolves the
 * localized text through ResManager on every call rather than caching it.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言描述：保存原文、资源id和项目，取描述时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
