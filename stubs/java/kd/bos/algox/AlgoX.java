// Stand-in for the Cosmic platform's kd.bos.algox.AlgoX (written from this project's callers).
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }
}
