/*
 * Null-tolerant DataSet helpers. union aligns the second set's columns to the first by name,
 * unionIfRowDiff first pads each side with null columns that only the other side has, and colse
 * closes every non-null set passed in.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * DataSet工具：空值安全的合并与关闭
 */
public class DataSetUtils {

    /**
     * 合并两个字段相同(顺序可不同)的结果集，按字段名对齐到第一个结果集的字段顺序
     */
    public static DataSet union(DataSet ds1, DataSet ds2) {
        // When one side is null the other is returned unchanged, so two nulls give null.
        if (ds1 == null) {
            return ds2;
        }
        if (ds2 == null) {
            return ds1;
        }
        // ds2 is reselected in ds1's field order, so ds1 (a,b) and ds2 (b,a) union as (a,b).
        return ds1.union(ds2.select(ds1.getRowMeta().getFieldNames()));
    }

    /**
     * 合并两个字段不同的结果集：双方缺少的字段补空值后按字段名对齐合并
     */
    public static DataSet unionIfRowDiff(DataSet ds1, DataSet ds2) {
        if (ds1 == null) {
            return ds2;
        }
        if (ds2 == null) {
            return ds1;
        }
        List<String> fields1 = Arrays.asList(ds1.getRowMeta().getFieldNames());
        List<String> fields2 = Arrays.asList(ds2.getRowMeta().getFieldNames());
        // With ds1 (a,b) and ds2 (b,c), miss1 is [c] and miss2 is [a]. ds1 becomes (a,b,c), ds2
        // becomes (b,c,a), and union realigns ds2 to (a,b,c).
        List<String> miss1 = new ArrayList<>(fields2);
        miss1.removeAll(fields1);
        List<String> miss2 = new ArrayList<>(fields1);
        miss2.removeAll(fields2);
        if (!miss1.isEmpty()) {
            ds1 = ds1.addNullField(miss1.toArray(new String[0]));
        }
        if (!miss2.isEmpty()) {
            ds2 = ds2.addNullField(miss2.toArray(new String[0]));
        }
        return union(ds1, ds2);
    }

    public static void colse(DataSet... dataSets) {
        // Null entries are skipped, so callers can pass sets that were never opened.
        for (DataSet ds : dataSets) {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
