// Stand-in for the Cosmic platform's kd.bos.algox.AlgoX (written from this project's callers).
package kd.bos.algox;

import kd.bos.algox.impl.JobSessionImpl;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSessionImpl(name);
    }
}
