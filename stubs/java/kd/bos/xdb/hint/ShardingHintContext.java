// Stand-in for the Cosmic platform's kd.bos.xdb.hint.ShardingHintContext (written from this project's callers).
package kd.bos.xdb.hint;

// Tells the sharding layer which shard of a table the statements in this thread touch, until close().
// The stand-in database is not sharded, so the hint is only held for the thread.
public final class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();
    private final String table;
    private final HintCondition[] conditions;
    private final ShardingHintContext previous;

    private ShardingHintContext(String table, HintCondition[] conditions, ShardingHintContext previous) {
        this.table = table;
        this.conditions = conditions;
        this.previous = previous;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        ShardingHintContext ctx = new ShardingHintContext(table, conditions, CURRENT.get());
        CURRENT.set(ctx);
        return ctx;
    }

    @Override
    public void close() {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }

    @Override
    public String toString() {
        return table + java.util.Arrays.toString(conditions);
    }
}
