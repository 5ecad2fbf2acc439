// Stand-in for the Cosmic platform's kd.bos.algo.JoinType (written from this project's callers).
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT
}
