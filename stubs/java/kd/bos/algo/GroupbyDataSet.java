// Stand-in for the Cosmic platform's kd.bos.algo.GroupbyDataSet (written from this project's callers).
package kd.bos.algo;

// Aggregates are collected on this builder (each call adds one, chained or not); finish() yields the grouped DataSet.
public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    GroupbyDataSet count(String alias);

    GroupbyDataSet countDistinct(String[] fields, String alias);

    // value of valueField on the row where field is largest, under the name valueField
    GroupbyDataSet maxP(String field, String valueField);

    DataSet finish();
}
