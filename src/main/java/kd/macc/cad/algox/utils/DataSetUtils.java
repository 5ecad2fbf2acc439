/*
 * Forwards DataSet union and closing to the common DataSetUtils with the same method names, so
 * algorithm code can call them through this package.
 */
package kd.macc.cad.algox.utils;

import kd.bos.algo.DataSet;

/**
 * 算法侧DataSet工具：同 kd.macc.cad.common.utils.DataSetUtils
 */
public class DataSetUtils {

    /**
     * 合并两个字段相同(顺序可不同)的结果集，按字段名对齐到第一个结果集的字段顺序
     */
    public static DataSet union(DataSet ds1, DataSet ds2) {
        return kd.macc.cad.common.utils.DataSetUtils.union(ds1, ds2);
    }

    public static void colse(DataSet... dataSets) {
        kd.macc.cad.common.utils.DataSetUtils.colse(dataSets);
    }
}
