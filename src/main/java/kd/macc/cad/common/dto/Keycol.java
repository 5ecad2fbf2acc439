/*
 * Immutable pair made of a calculation dimension ID and its dimension string, both fixed by the
 * constructor and only read afterwards.
 */
package kd.macc.cad.common.dto;

/**
 * 成本计算维度（cad_keycol）：维度ID与维度串
 */
public class Keycol {

    private final Long id;

    private final String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    public Long getId() {
        return id;
    }

    public String getKeycol() {
        return keycol;
    }
}
