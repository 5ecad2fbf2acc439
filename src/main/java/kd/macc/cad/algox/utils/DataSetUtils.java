package kd.macc.cad.algox.utils;

import kd.bos.algo.DataSet;

/**
 * 算法侧DataSet工具：空值安全的合并与关闭
 */
public class DataSetUtils {

    /**
     * 合并两个字段相同(顺序可不同)的结果集，按字段名对齐到第一个结果集的字段顺序
     */
    public static DataSet union(DataSet ds1, DataSet ds2) {
        if (ds1 == null) {
            return ds2;
        }
        if (ds2 == null) {
            return ds1;
        }
        return ds1.union(ds2.select(ds1.getRowMeta().getFieldNames()));
    }

    public static void colse(DataSet... dataSets) {
        for (DataSet ds : dataSets) {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
