/*
 * Records one source bill row that could not be collected. Bill number, row sequence, difference
 * type and reason are fixed by the constructor; the suggestion is the only field set afterwards.
 */
package kd.macc.cad.common.dto;

/**
 * 归集差异：未能归集的源单行及原因、建议
 */
public class CollectDiff {

    private final String billNo;

    private final Integer seq;

    private final String diffType;

    private final String reason;

    private String suggest;

    public CollectDiff(String billNo, Integer seq, String diffType, String reason) {
        this.billNo = billNo;
        this.seq = seq;
        this.diffType = diffType;
        this.reason = reason;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }
}
